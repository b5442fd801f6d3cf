/*
 * Fills a post detail layout: the author header, time, HTML content built per post type, and three
 * tabs (content, tags, notes). setupTextPost runs first; it stores each tab's text in a TabState
 * attached as the content TextView's tag and puts "Loading..." under notes. updatePostDetails
 * later finds that TabState through the tag, swaps in the note links and redraws only if the notes
 * tab is showing. selectTab uses the same tag to show the text of the tapped tab. Inline images in
 * the HTML come from InlineImageGetter, which returns a placeholder at once and swaps in the
 * bitmap when TumblrLoader delivers it.
 */
package info.jalnerex.tumblean.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.tumblr.jumblr.types.AnswerPost;
import com.tumblr.jumblr.types.AudioPost;
import com.tumblr.jumblr.types.ChatPost;
import com.tumblr.jumblr.types.Dialogue;
import com.tumblr.jumblr.types.LinkPost;
import com.tumblr.jumblr.types.Note;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.Post;
import com.tumblr.jumblr.types.QuotePost;
import com.tumblr.jumblr.types.TextPost;
import com.tumblr.jumblr.types.VideoPost;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.AppInitializer;
import info.jalnerex.tumblean.helper.Formatting;
import info.jalnerex.tumblean.helper.LinkClickSupport;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.helper.TumblrLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextPostDetail {

  /**
   * Log tag used for warnings from this class.
   */
  private final static String tag = TextPostDetail.class.getSimpleName();

  // ---------------------------------------------------------------------------
  // Creating Text Post details
  // ---------------------------------------------------------------------------

  // all post types are shown as html formatted text
  //
  public static void setupTextPost( final Context context, View coreView, final Post post, final LinkClickSupport.LinkTapCallback linkCallback ) {

    // With any null argument it logs and returns, leaving the view as it was; coreView must
    // contain the detail_text ids used below.
    if( context == null || coreView == null || post == null ) {
      Logger.warning( tag, "Cannot setup textpost");
      return;
    }

    // set blog name
    final String blogName = post.getBlogName();
    TextView name = (TextView) coreView.findViewById( R.id.detail_text_header_author );
    // The leading space separates the name from the avatar that loadBlogAvatar places into this
    // same TextView.
    name.setText( " " + blogName );
    // The tap casts context to UIActivity, so any other Context throws ClassCastException here.
    name.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick(View view) {
        if( context != null ) {
          ((UIActivity) context).showBlogFeed( blogName );
        }
      }
    });

    // load avatar and show icon
    TumblrLoader.loadBlogAvatar( blogName, new TumblrLoader.TextViewBitmapTarget( name ) );

    // ---------------------------------------------------------------------------
    // set source title from post (if not null)
    // ---------------------------------------------------------------------------
    final String sourceTitle = post.getSourceTitle();
    // Without a source title the source view is left untouched and gets no click listener.
    if( sourceTitle != null ) {
      TextView source = (TextView) coreView.findViewById( R.id.detail_text_header_source );
      source.setText( "Source: " + sourceTitle );
      source.setOnClickListener( new View.OnClickListener() {
        @Override public void onClick(View view) {
          if( context != null ) {
            ((UIActivity) context).showBlogFeed( sourceTitle );
          }
        }
      });
    }

    // ---------------------------------------------------------------------------
    // set post date
    // ---------------------------------------------------------------------------
    ((TextView) coreView.findViewById( R.id.detail_text_header_time ))
        .setText( Formatting.timeAgo( post.getTimestamp() ) );

    // ------------------------------------------------------------------------
    // set post main data (right away. notes data will be 'Loading..' for now)
    // ------------------------------------------------------------------------
    String contentData = "";
    // The type string picks the cast and the HTML built; an unknown type leaves contentData empty,
    // so only the trailing break is shown.
    if( post.getType().equals( "text" ) ) {

      // text posts: title and body
      String title = ((TextPost) post).getTitle();
      // An empty or null title is skipped; text posts put one break after the title, while chat
      // and link posts use two.
      if( title != null && !title.equals( "" ) )
        contentData += "<B>" + ((TextPost) post).getTitle() + "</B><BR/>";
      if( ((TextPost) post).getBody() != null )
        contentData += ((TextPost) post).getBody();

    } else if( post.getType().equals( "chat" ) ) {

      // chat: title and dialog lines
      String title = ((ChatPost) post).getTitle();
      if( title != null && !title.equals( "" ) )
        contentData += "<B>" + ((ChatPost) post).getTitle() + "</B><BR/><BR/>";
      // Each line becomes a bold name, a colon and the phrase, then a blank line; for example name
      // "A" with phrase "hi" gives "<B>A</B>: hi<BR/><BR/>".
      for( Dialogue d : ((ChatPost) post).getDialogue() ) {
        contentData += "<B>" + d.getName() + "</B>";
        contentData += ": " + d.getPhrase() + "<BR/><BR/>";
      }

    } else if( post.getType().equals( "link" ) ) {

      // link posts include title, description and clickable link
      String title = ((LinkPost) post).getTitle();
      if( title != null && !title.equals( "" ) )
        contentData += "<B>" + ((LinkPost) post).getTitle() + "</B><BR/><BR/>";
      String desc = ((LinkPost) post).getDescription();
      if( desc != null && !desc.equals( "" ) )
        contentData += ((LinkPost) post).getDescription() + "<BR/><BR/>";
      // The link URL is used as both the href and the visible text.
      if( ((LinkPost) post).getLinkUrl() != null )
        contentData += "<b><a href='" + ((LinkPost) post).getLinkUrl() + "'>" + ((LinkPost) post).getLinkUrl() + "</a></b>";

    } else if( post.getType().equals( "answer" ) ) {

      // answer posts include asking name (clickable), br, question and answer
      if( ((AnswerPost) post).getAskingName().equals( "Anonymous" ) ) {
        // The asker named "Anonymous" is only shown bold; any other name is wrapped in a link to
        // the asking URL.
        contentData += "<B>" + ((AnswerPost) post).getAskingName() + "</B>";
      } else {
        contentData += "<a href=" + ((AnswerPost) post).getAskingUrl() + ">" + ((AnswerPost) post).getAskingName() + "<a/>";
      }
      if( ((AnswerPost) post).getQuestion() != null )
        contentData += " Asking:<BR/>" + ((AnswerPost) post).getQuestion() + "<BR/><BR/>";
      if( ((AnswerPost) post).getAnswer() != null )
        contentData += "<B>" + post.getBlogName() + "</B> Answering:" + ((AnswerPost) post).getAnswer();

    } else if( post.getType().equals( "quote" ) ) {

      // "quote" posts should include quote text and source
      String quote = ((QuotePost) post).getText();
      if( quote != null && !quote.equals( "" ) )
        contentData += ((QuotePost) post).getText() + "<BR/><BR/>";
      if( ((QuotePost) post).getSource() != null )
        contentData += "From: <B>" + ((QuotePost) post).getSource() + "</B>";

    } else if( post.getType().equals( "photo" ) ) {

      // photos just have caption field set
      if( ((PhotoPost) post).getCaption() != null )
        contentData += ((PhotoPost) post).getCaption();

    } else if( post.getType().equals( "video" ) ) {

      // videos just have caption field set
      if( ((VideoPost) post).getCaption() != null )
        contentData += ((VideoPost) post).getCaption();

    } else if( post.getType().equals( "audio" ) ) {

      // audio posts - build a header from year, album, artist and track,
      // followed by the caption
      if( ((AudioPost) post).getYear() != null )
        contentData += ((AudioPost) post).getYear() + " / ";
      // Each present field is followed by " / " except the track, which comes last; year 1999 and
      // album "X" with no artist or track give "1999 / X / ".
      if( ((AudioPost) post).getAlbumName() != null )
        contentData += ((AudioPost) post).getAlbumName() + " / ";
      if( ((AudioPost) post).getArtistName() != null )
        contentData += ((AudioPost) post).getArtistName() + " / ";
      if( ((AudioPost) post).getTrackName() != null )
        contentData += ((AudioPost) post).getTrackName();
      if( ((AudioPost) post).getCaption() != null )
        contentData += "<br/>" + ((AudioPost) post).getCaption();
    }

    // trailing line break and non-breaking space
    contentData += "<BR/>\u00a0";

    final TextView content = (TextView) coreView.findViewById( R.id.detail_text_content_content );
    // Any img tag in the HTML is resolved through InlineImageGetter on this TextView; no custom
    // tag handler is used.
    Spanned contentSpanned = Html.fromHtml( contentData, new InlineImageGetter( content ), null );
    // Link taps are routed through LinkMovement to the caller's callback.
    content.setMovementMethod( new LinkClickSupport.LinkMovement( content.getContext(), linkCallback ) );

    // -------------------------------------------------------------------
    // setup tabs
    // -------------------------------------------------------------------

    TabState state = new TabState();
    // The texts for all three tabs are kept in this map, keyed by the same strings used as tab
    // labels.
    state.contentByKey = new HashMap<String, Spanned>();
    state.contentByKey.put( contentKey, contentSpanned );
    state.contentByKey.put( tagsKey, buildTagLinks( post.getTags() ) );
    // This placeholder stays until updatePostDetails replaces it.
    state.contentByKey.put( notesKey, new SpannableString("Loading...") );
    // The state is stored as the view's tag, so selectTab and updatePostDetails can reach it from
    // the TextView alone.
    content.setTag( state );

    // ---------------------------------------------
    // tab content
    // ---------------------------------------------
    final TextView tabContent = (TextView) coreView.findViewById( R.id.detail_text_header_content );
    final TextView tabTags = (TextView) coreView.findViewById( R.id.detail_text_header_tags );
    final TextView tabNotes = (TextView) coreView.findViewById( R.id.detail_text_header_notes );

    // Maps each tab view to its key; selectTab walks this map to highlight one tab and clear the
    // others.
    final HashMap<View, String> tabMapping = new HashMap<View, String>();
    tabMapping.put( tabContent, contentKey );
    tabMapping.put( tabTags, tagsKey );
    tabMapping.put( tabNotes, notesKey );

    // Content is selected first, which sets currentKey and shows the post body before any tab is
    // tapped.
    selectTab( tabContent, tabMapping, content );

    tabContent.setText( contentKey );
    tabContent.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick(View view) {
        selectTab( tabContent, tabMapping, content );
      }
    });

    // The label shows the tag count, e.g. "Tags(3)" for three tags.
    tabTags.setText( tagsKey + "(" + post.getTags().size() + ")" );
    tabTags.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick(View v) {
        selectTab( tabTags, tabMapping, content );
      }
    });

    // The label uses the post's note count, e.g. "Notes(12)", even while the notes text is still
    // loading.
    tabNotes.setText( notesKey + "(" + post.getNoteCount() + ")" );
    tabNotes.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick(View v) {
        selectTab( tabNotes, tabMapping, content );
      }
    });
  }

  // ---------------------------------------------------------------------------
  // remove the underline from all links of the span
  // ---------------------------------------------------------------------------
  public static Spannable stripLinkUnderline(Spannable spannable) {

    // For each URLSpan, an UnderlineSpan whose draw state turns underlining off is added over the
    // same range. The URLSpans are kept, so the links stay clickable; the passed spannable itself
    // is changed and returned.
    URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
    for(URLSpan span : spans) {
      spannable.setSpan(new UnderlineSpan() {
        public void updateDrawState(TextPaint tp) {
          tp.setUnderlineText(false);
        }
      }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0);
    }
    return spannable;
  }

  // -------------------------------------------------------------------------
  // build span for all tags of post
  // -------------------------------------------------------------------------
  static Spanned buildTagLinks( List<String> tags ) {
    String data = "";

    // create clickable tag links
    Spannable spannable = new SpannableString( "" );
    // Null tags give an empty span; an empty list gives the span parsed from an empty string.
    if( tags != null ) {
      for( String tag : tags ) {
        // Each tag becomes a link to its tagged page, with non-breaking spaces around an icon
        // glyph and the tag name, followed by four non-breaking spaces as a separator.
        data += "<a href='" + "http://tumblr.com/tagged/" + tag + "'>\u00a0\uf02b\u00a0" + tag + "</a>\u00a0\u00a0\u00a0\u00a0";
      }
      // The cast relies on Html.fromHtml returning a Spannable, which stripLinkUnderline needs to
      // add spans.
      spannable = stripLinkUnderline( (Spannable) Html.fromHtml( data ) );
    }
    return spannable;
  }
  // -------------------------------------------------------------------------
  // update post details -- timestamp, notes and reblog source - which are
  // loaded after we display some data already
  // -------------------------------------------------------------------------
  static void updatePostDetails( final Context context, Post post, View coreView ) {
    // Nothing is updated without both a post and a view.
    if( post == null || coreView == null ) {
      return;
    }

    // timestamp
    final TextView t = (TextView) coreView.findViewById( R.id.detail_text_header_time );
    t.setText( Formatting.timeAgo( post.getTimestamp() ) );

    // "..." is used when the post has no notes list, so "Loading..." is still replaced.
    Spanned notesSpanned = new SpannableString( "..." );
    if( post.getNotes() != null ) {
      notesSpanned = buildNoteLinks( post.getNotes() );
    }

    // set content of notes tag
    TextView content = (TextView) coreView.findViewById( R.id.detail_text_content_content );
    // Without a TabState from setupTextPost the notes text is dropped and only the time and reblog
    // header change.
    TabState state = (TabState) content.getTag();
    if( state != null ) {
      state.contentByKey.put( notesKey, notesSpanned );
      // The new notes are shown at once only if the notes tab is current; otherwise they appear
      // the next time that tab is selected.
      if( state.currentKey != null && state.currentKey.equals( notesKey ) ) {
        content.setText( notesSpanned );
      }
    }

    // rebloggers
    final TextView rebloggers = (TextView) coreView.findViewById( R.id.detail_text_header_reblog_author );
    final String rebloggedFromName = post.getRebloggedFromName();
    // Without a reblog source the reblog view is left as it was and gets no listener.
    if( rebloggedFromName != null ) {
      rebloggers.setText( " \uf0ec " + rebloggedFromName );
      rebloggers.setOnClickListener( new View.OnClickListener() {
        @Override public void onClick(View view) {
          if( context != null ) {
            ((UIActivity) context).showBlogFeed( rebloggedFromName );
          }
        }
      });
    }
  }

  // -----------------------------------------------------------------------------------
  // Select one of the tabs
  // -----------------------------------------------------------------------------------
  public static void selectTab(View activeTab, HashMap<View,String> tabs, TextView content) {

    // Every tab in the map is visited: the one matching activeTab is highlighted and filled, and
    // the rest get background resource 0, which clears their background.
    for( Map.Entry<View, String> t : tabs.entrySet() ) {

      View tab = t.getKey();
      if( tab == activeTab ) {

        // highlight selected tab
        tab.setBackgroundResource( R.drawable.abc_ab_transparent_light_holo );

        String key = t.getValue();

        TabState state = (TabState) content.getTag();
        if( state != null ) {

          HashMap<String, Spanned> contentByKey = state.contentByKey;
          // currentKey is set even if that tab has no text yet, so updatePostDetails can show the
          // notes when they arrive.
          state.currentKey = key;
          if( contentByKey != null ) {

            Spanned text = contentByKey.get( key );
            // A key with no stored text leaves the previous text and line spacing in place.
            if( text != null ) {
              content.setText( text );

              // Non-content tabs get 1.5x line spacing; going back to content sets it back to 1x.
              if( !key.equals( contentKey ) ) {
                content.setLineSpacing( 0, 1.5f );
              } else {
                content.setLineSpacing( 0, 1f );
              }
            }
          }
        }

      } else {

        // turn off others
        tab.setBackgroundResource( 0 );
      }
    }
  }

  // -------------------------------------------------------------------------------------
  // combine icon and names within span to build links to notes
  // -------------------------------------------------------------------------------------
  static Spanned buildNoteLinks( List<Note> notes ) {

    // create clickable note links
    String data = "";
    Spannable spannable = new SpannableString( "" );
    if( notes != null ) {
      for( Note note : notes ) {

        // Like notes get one coloured icon and every other note type a different one, each
        // followed by a link to the note's blog.
        if( note.getType().equals( "like" ) ) {
          data += "<font color='#f44444'>\uf004</font>";
        } else {
          data += "<font color='#09c'>\uf0ec</font>";
        }
        data += "<a href='" + "http://www." + note.getBlogName() + ".tumblr.com'>\u00a0"
            + note.getBlogName() + "</a>\u00a0\u00a0\u00a0\u00a0";

      }
      // Null notes leave the empty span; otherwise links get the same underline removal as the
      // tags.
      spannable = stripLinkUnderline( (Spannable) Html.fromHtml( data ) );

    }
    return spannable;
  }

  // ===========================================================================
  // This class used to build inline image
  // ===========================================================================
  public static class InlineImageGetter implements Html.ImageGetter {

    TextView textView;

    public InlineImageGetter( TextView textView ) {
      super();
      this.textView = textView;
    }

    /**
     * Html.fromHtml calls this for each img source. It returns a LevelListDrawable set to the
     * placeholder at level 0 and sized to it, or null when there is no TextView.
     */
    @Override public Drawable getDrawable( String source ) {

      Drawable result = null;
      if( textView != null ) {

        final LevelListDrawable levels = new LevelListDrawable();

        // show loading placeholder until the real image arrives
        Drawable loading = AppInitializer.getPlaceholderIcon();
        levels.addLevel( 0, 0, loading );
        levels.setBounds( 0, 0, loading.getIntrinsicWidth(), loading.getIntrinsicHeight() );

        // The load finishes later; its callbacks add level 1 and switch to it, so the placeholder
        // shows until then.
        TumblrLoader.loadHtmlImage( source, new TumblrLoader.ImageCallback() {

          @Override public void onBitmapLoaded( Bitmap bitmap ) {

            if( textView != null ) {
              // A null bitmap goes down the failure path with the remove icon instead.
              if( bitmap == null ) {

                onBitmapFailed( AppInitializer.getRemoveIcon() );

              } else {

                BitmapDrawable bDrawable = new BitmapDrawable( textView.getResources(), bitmap );
                if( levels != null ) {
                  levels.addLevel( 1, 1, bDrawable );
                  // The bounds grow from the placeholder size to the bitmap size, e.g. 200x150 for
                  // a 200x150 bitmap.
                  levels.setBounds( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
                  levels.setLevel( 1 );
                }

                // grow the text view to fit the loaded image
                int oldH = textView.getHeight();
                textView.setHeight( oldH + bitmap.getHeight() );

                CharSequence t = textView.getText();
                // Setting the same text again makes the TextView lay out and draw again, which
                // picks up the new level and bounds.
                textView.setText( t );
              }
            }
          }

          // use a ready drawable directly
          @Override public void onBitmapFailed(Drawable drawable) {
            // The fallback drawable is added at level 1 without new bounds, so it is drawn within
            // the placeholder's bounds.
            if( textView != null && drawable != null ) {

              if( levels != null ) {
                levels.addLevel( 1, 1, drawable );
                levels.setLevel( 1 );
              }

              CharSequence t = textView.getText();
              textView.setText( t );
            }
          }
        });

        result = levels;
      }

      return result;
    }
  }

  // ===========================================================================
  // Helper to keep "state" of html text posts (content per tab, current tab)
  // ===========================================================================
  static class TabState {

    /**
     * Holds the text per tab key; setupTextPost fills all three keys and updatePostDetails
     * replaces the notes entry.
     */
    HashMap<String, Spanned> contentByKey;
    /**
     * Set by selectTab to the key of the tab now shown; updatePostDetails reads it to decide
     * whether to redraw.
     */
    String currentKey;
  }

  /**
   * These strings are both the map keys and the tab label text, e.g. tagsKey gives the "Tags(3)"
   * label.
   */
  private static String contentKey = "Content";
  private static String tagsKey = "Tags";
  private static String notesKey = "Notes";
}
