/*
 * One shared Gson handles serialization both ways: Post fields are built by PostDeserializer, and
 * any field declared as JumblrClient is skipped on both read and write.
 */
package info.jalnerex.tumblean.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.responses.PostDeserializer;
import com.tumblr.jumblr.types.Post;

/**
 * JSON of the service's types. A Post comes back as its subtype; the client a type holds is left
 * out.
 */
public class JsonMapper {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Post.class, new PostDeserializer())
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    // The declared class must match exactly; a field declared as a subclass or
                    // superclass of JumblrClient is still included.
                    return field.getDeclaredClass() == JumblrClient.class;
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    return false;
                }
            })
            .create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Asking for Post.class directly also goes through PostDeserializer.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
