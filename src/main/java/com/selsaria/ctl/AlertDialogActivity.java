/*
 * Shows a full-screen, title-less, dialog-style view with a message from the launching intent and
 * two buttons. onCreate reads the msg and url extras and builds the layout in code. It then finds
 * the buttons by the ids buildLayout gave them and registers itself as their click listener.
 * Confirm opens the url in whichever app handles it, and either button closes the activity.
 */
package com.selsaria.ctl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The activity used to show alert dialog.
 */
public class AlertDialogActivity extends Activity implements OnClickListener
{
  /**
   * Filled from the msg extra; VersionControlProcess.handleResult puts the formatted update text
   * there.
   */
  private String message;
  private String url;
  private Button confirmButton;
  private Button cancelButton;

  /**
   * Builds a vertical stack: a header with the alert icon and a fixed title, a divider, a
   * 200-pixel-high scrolling message area, and a grey bar holding the two buttons.
   */
  private LinearLayout buildLayout()
  {
    LinearLayout.LayoutParams paramFill = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    LinearLayout.LayoutParams paramMsg = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 200);
    LinearLayout.LayoutParams paramWrap = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams paramWW = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    LinearLayout mainLayout = new LinearLayout(this);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    mainLayout.setLayoutParams(paramFill);

    LinearLayout tmpLayout = new LinearLayout(this);
    tmpLayout.setOrientation(LinearLayout.HORIZONTAL);
    tmpLayout.setLayoutParams(paramWrap);
    tmpLayout.setGravity(Gravity.CENTER_VERTICAL);
    tmpLayout.setPadding(5, 8, 5, 8);
    {
      ImageView img = new ImageView(this);
      img.setImageDrawable(this.getApplicationContext().getResources().getDrawable(android.R.drawable.ic_dialog_alert));
      tmpLayout.addView(img);
    }
    {
      TextView text = new TextView(this);
      text.setLayoutParams(paramWW);
      text.setGravity(Gravity.CENTER_VERTICAL);
      text.setPadding(10, 0, 0, 0);
      text.setText("Update available");
      text.setTextSize(22.0f);
      text.setTextColor(0xFFFFFFFF);
      tmpLayout.addView(text);
    }

    mainLayout.addView(tmpLayout);

    {
      ImageView imgLine = new ImageView(this);
      imgLine.setLayoutParams(paramWrap);
      imgLine.setImageResource(android.R.drawable.divider_horizontal_dim_dark);
      mainLayout.addView(imgLine);
    }

    tmpLayout = new LinearLayout(this);
    tmpLayout.setLayoutParams(paramWrap);
    tmpLayout.setPadding(5, 5, 5, 35);
    {
      ScrollView scrollView = new ScrollView(this);
      // The fixed height makes a long message scroll inside this area instead of pushing the
      // buttons off screen.
      scrollView.setLayoutParams(paramMsg);
      scrollView.setVerticalScrollBarEnabled(true);
      {
        TextView text = new TextView(this);
        text.setLayoutParams(paramWW);
        text.setPadding(8, 0, 8, 5);
        text.setText(this.message);
        text.setTextSize(18.0f);
        text.setTextColor(0xFFFFFFFF);
        scrollView.addView(text);
      }
      tmpLayout.addView(scrollView);
    }
    mainLayout.addView(tmpLayout);

    tmpLayout = new LinearLayout(this);
    tmpLayout.setLayoutParams(paramWrap);
    {
      tmpLayout.setPadding(0, 5, 0, 0);
      tmpLayout.setBackgroundColor(0xFFDDDDDD);
      tmpLayout.setOrientation(LinearLayout.HORIZONTAL);

      // paramWW is one shared object, so weight 1 applies to both buttons and splits the bar width
      // evenly between them.
      paramWW.weight = 1;
      {
        Button button = new Button(this);
        button.setLayoutParams(paramWW);
        // android.R.id.button1 and button2 are how onCreate finds these buttons again after
        // setContentView.
        button.setId(android.R.id.button1);
        button.setText("Confirm");
        tmpLayout.addView(button);
      }
      {
        Button button = new Button(this);
        button.setLayoutParams(paramWW);
        button.setId(android.R.id.button2);
        button.setText("Cancel");
        tmpLayout.addView(button);
      }
    }
    mainLayout.addView(tmpLayout);

    return mainLayout;
  }

  @Override
  public void onClick(View v)
  {
    // Buttons are matched by identity against the references stored in onCreate.
    if (v == this.confirmButton)
    {
      // ACTION_VIEW lets the system choose the app that opens this url.
      Uri uri = Uri.parse(url);
      this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } else if (v == this.cancelButton)
    {
    }

    // Both buttons end the activity, so it never stays on screen after a choice.
    this.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, or Android throws at runtime.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    Intent it = this.getIntent();
    this.message = it.getStringExtra("msg");
    this.url = it.getStringExtra("url");

    this.setContentView(buildLayout());

    // These lookups only find the buttons after setContentView has attached the view tree from
    // buildLayout.
    this.confirmButton = findViewById(android.R.id.button1);
    this.confirmButton.setOnClickListener(this);

    this.cancelButton = findViewById(android.R.id.button2);
    this.cancelButton.setOnClickListener(this);
  }
}
