/*
 * A preference row that shows an image and, when given, a text label, both taken from resource
 * references in the unprefixed attributes img and txt of the preference XML. The constructors read
 * the ids once, and onBindView applies them to the row's views each time the row is bound.
 */
package com.live.wallpaper.fruits;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageOptionPreference extends Preference
{
  /**
   * Stays rec_default when the row is built in code or when no usable img attribute is given.
   */
  private int imageResId = R.drawable.rec_default;
  /**
   * Zero means no label resource, so onBindView leaves the label view as the layout set it.
   */
  private int textResId = 0;
  
  public ImageOptionPreference(Context context)
  {
    super(context);
    
    
  }

  public ImageOptionPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    // A null namespace reads the attribute without a prefix; a missing or non-resource value
    // yields 0, which the next line replaces with the default image.
    imageResId = attrs.getAttributeResourceValue(null, "img", 0);
    if(imageResId == 0)
      imageResId = R.drawable.rec_default;
    textResId = attrs.getAttributeResourceValue(null, "txt", 0);
  }

  public ImageOptionPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    imageResId = attrs.getAttributeResourceValue(null, "img", 0);
    if(imageResId == 0)
      imageResId = R.drawable.rec_default;
    textResId = attrs.getAttributeResourceValue(null, "txt", 0);
  }

  @Override
  public boolean isPersistent()
  {
    // Returning false makes the row display-only, so no value is read from or written to shared
    // preferences for it.
    return false;
  }

  @Override
  protected void onBindView(View view)
  {
    // The row's layout is expected to hold views with the ids preference_image and
    // preference_label.
    super.onBindView(view);
    
    ( (ImageView) view.findViewById(R.id.preference_image) )
    .setImageResource(imageResId);
   
    if( textResId != 0 )
    {
      ( (TextView) view.findViewById(R.id.preference_label) )
         .setText(textResId);
    }
  }

}
