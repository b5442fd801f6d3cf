/*
 * Wraps the activity's ActionBar. The constructor sets display flags and the bar colour, and
 * setNavigation switches between a plain title and a dropdown list. In list mode the adapter puts
 * a header row at position 0 and each DropdownItem one position later. Selecting a real row runs
 * its callback and resets the selection to the header, so the bar keeps showing the title. The
 * items list is a field shared with the inner adapter, so replacing it and calling
 * notifyDataSetChanged is what refreshes the dropdown.
 */
package info.jalnerex.tumblean.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.jalnerex.tumblean.R;

import java.util.List;

public class ActionBarHelper implements ActionBar.OnNavigationListener {
  
  private FragmentActivity activity;
  private ActionBar actionBar;
  private String title;
  private String subtitle;
  private List<DropdownItem> items;
  private DropdownAdapter dropdownAdapter;
  
  public ActionBarHelper(FragmentActivity activity_) {
    activity = activity_;
    actionBar = activity.getActionBar();
    // setDisplayOptions replaces every display flag with SHOW_CUSTOM alone, which is why the next
    // line turns the title flag back on.
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.actionbar_color)));
  }
  
  public int getActionBarHeight() {
    int actionBarHeight = 0;
    TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
    // getDimension returns a float in pixels, and += onto an int truncates it, so 56.5 becomes 56.
    // A missing attribute yields 0.
    actionBarHeight += a.getDimension(0, 0);
    a.recycle();
    return actionBarHeight;
  }
  
  /**
   * A null list selects standard mode with the title shown. Any non-null list, even an empty one,
   * selects list mode with the title hidden.
   */
  public void setNavigation(String text, String sub, List<DropdownItem> items_) {
    title = text;
    subtitle = sub;
    if (items_ == null) {
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(title);
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    } else {
      actionBar.setDisplayShowTitleEnabled(false);
      // The adapter is created once and reused. It reads items from this helper, so assigning
      // items and then notifying is enough to refresh it.
      if (dropdownAdapter == null) {
        dropdownAdapter = new DropdownAdapter(activity);
      }
      items = items_;
      dropdownAdapter.notifyDataSetChanged();
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      actionBar.setListNavigationCallbacks(dropdownAdapter, this);
    }
  }
  
  public void setHomeEnabled(boolean enabled) {
    actionBar.setDisplayHomeAsUpEnabled(enabled);
  }
  
  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // Position 0 is the header and is ignored, and position n maps to items[n-1]. Ignoring 0 also
    // keeps the reset to 0 below from running a callback.
    if (itemPosition != 0) {
      DropdownItem item = items.get(itemPosition - 1);
      if (item.callback != null) {
        item.callback.onItemSelected();
      }
      // select the header entry again
      actionBar.setSelectedNavigationItem(0);
    }
    return true;
  }
  
  public static interface DropdownItemListener {
    
    void onItemSelected();
    
  }
  
  public static class DropdownItem {
    
    public String title;
    public DropdownItemListener callback;
    
  }
  
  private class DropdownAdapter extends BaseAdapter {
    
    private Context context;
    
    public DropdownAdapter(Context context_) {
      context = context_;
    }
    
    public int getCount() {
      // The count is the items plus one header, so 3 items give 4. A null or empty list gives 0,
      // so a header never shows alone.
      if (items == null || items.size() == 0) {
        return 0;
      }
      return items.size() + 1;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      TextView itemView;
      // On ICE_CREAM_SANDWICH and later, the header is hidden in the open dropdown by zero height
      // and GONE. A recycled view with height 0 may be that hidden header, so a fresh one is
      // inflated instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        if (convertView == null || convertView.getHeight() == 0) {
          itemView = (TextView) LayoutInflater.from(context).inflate(R.layout.actionbar_dropdown_item_layout, null);
        } else {
          itemView = (TextView) convertView;
        }
        if (position == 0) {
          itemView.setHeight(0);
          itemView.setVisibility(View.GONE);
          itemView.setText("");
        } else {
          // Item titles are parsed as HTML before display.
          itemView.setText(Html.fromHtml(items.get(position - 1).title));
        }
      } else {
        // On older versions the header stays visible as a fixed label with a fixed background
        // colour. Real rows clear that background, because a recycled view may still carry it.
        if (convertView == null) {
          itemView = (TextView) LayoutInflater.from(context).inflate(R.layout.actionbar_dropdown_item_layout,
            parent, false);
        } else {
          itemView = (TextView) convertView;
        }
        if (position == 0) {
          itemView.setText("\uf063  Select");
          itemView.setBackgroundDrawable(new ColorDrawable(0xccd6d6d8));
        } else {
          itemView.setText(Html.fromHtml(items.get(position - 1).title));
          itemView.setBackgroundDrawable(null);
        }
      }
      return itemView;
    }
    
    public Object getItem(int position) {
      if (position == 0) {
        return null;
      }
      return items.get(position - 1);
    }
    
    /**
     * The header and the first item both return id 0; after that, the id is the index into items.
     */
    public long getItemId(int position) {
      if (position == 0) {
        return 0;
      }
      return position - 1;
    }
    
    /**
     * Builds the collapsed-bar view from title and subtitle on every call, never reusing
     * convertView. Position is ignored, so the bar always shows the title rather than the selected
     * row. A null subtitle hides its view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      View headerView = LayoutInflater.from(context).inflate(R.layout.actionbar_dropdown_header_layout, null);
      TextView titleView = (TextView) headerView.findViewById(R.id.ab_dropdown_header_title);
      if (title != null) {
        titleView.setText(title);
      }
      TextView subtitleView = (TextView) headerView.findViewById(R.id.ab_dropdown_header_subtitle);
      if (subtitle != null) {
        subtitleView.setText(subtitle);
      } else {
        subtitleView.setVisibility(View.GONE);
      }
      return headerView;
    }
    
  }
}
