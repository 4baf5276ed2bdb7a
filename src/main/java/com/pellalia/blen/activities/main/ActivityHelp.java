/*
 * Shows one help picture and a title, both chosen by the launching intent: onCreate reads the
 * "tag" and "title" extras, setImage maps the tag to a drawable, and the left button closes the
 * screen.
 */
package com.pellalia.blen.activities.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pellalia.blen.BLENActivity;
import com.pellalia.blen.R;
import com.pellalia.blen.views.BLENTextView;

public class ActivityHelp extends BLENActivity {

  private ImageView image;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_create);

    image = (ImageView) findViewById(R.id.helpImage);

    // Without a "tag" extra the value defaults to 1, so the first help image is shown.
    int tag = getIntent().getIntExtra("tag", 1);
    setImage(tag);

    BLENTextView title = (BLENTextView) findViewById(R.id.helpTitle);
    title.setText(getIntent().getStringExtra("title"));
  }

  private void setImage(int tag) {
    // Only tags 1, 2, 3, 4 and 8 set an image; any other tag leaves the image view as the layout
    // defines it.
    switch (tag) {
    case 1:
      image.setImageResource(R.drawable._42_help_1);
      break;
    case 2:
      image.setImageResource(R.drawable._42_help_2);
      break;
    case 3:
      image.setImageResource(R.drawable._42_help_3);
      break;
    case 4:
      image.setImageResource(R.drawable._42_help_5);
      break;
    case 8:
      image.setImageResource(R.drawable._42_help_8);
      break;
    default:
      break;
    }
  }

  public void onClickedLeftButton(View view) {
    this.finish();
  }
}
