/*
 * Stand-in for the pull-to-refresh library's options (nothing serves the library): the header
 * layout shown while refreshing.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    int headerLayout;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options options = new Options();

        public Builder headerLayout(int layoutId) {
            options.headerLayout = layoutId;
            return this;
        }

        public Options build() {
            return options;
        }
    }
}
