/*
 * Shows a blocking update screen with a fixed label. A button opens the app's Play Store page
 * through an ACTION_VIEW intent; if the URL string is empty, the button is hidden. Back leaves the
 * app rather than this screen.
 */
package jp.velvaro.mdviewer.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.velvaro.mdviewer.R;

public class NeedUpdateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText("1.15.2 dd1d68a3");

        Button button = (Button) findViewById(R.id.button);
        String url = "https://play.google.com/store/apps/details?id=jp.velvaro.mdviewer";
        if (!TextUtils.isEmpty(url)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.velvaro.mdviewer"));
                    startActivity(intent);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background without finishing anything, so
     * this screen is still on top when the app returns.
     */
    @Override
    public void onBackPressed() {
        // back button = exit
        moveTaskToBack(true);
    }
}
