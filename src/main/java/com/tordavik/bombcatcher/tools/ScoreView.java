/*
 * Shows a score as a row of maxScore equally weighted images: the first score are bombs and the
 * rest are defused bombs, so a score of 2 out of 3 gives bomb, bomb, defused.
 */
package com.tordavik.bombcatcher.tools;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordavik.bombcatcherlite.R;

public class ScoreView extends LinearLayout {

  public ScoreView(Context context, int score, int maxScore) {
    super(context);

    this.setOrientation(LinearLayout.HORIZONTAL);

    // A score of zero or less leaves the row empty.
    if (score > 0) {
      for (int index = 0; index < maxScore; index++) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,
            1));
        if (index < score) {
          imageView.setImageResource(R.drawable.bomb);
        } else {
          imageView.setImageResource(R.drawable.defused_bomb);
        }
        this.addView(imageView);
      }
    }
  }
}
