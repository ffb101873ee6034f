package jp.velvaro.mdbooks.viewer.preference;

import android.support.v7.app.AppCompatActivity;

/**
 * Build placeholder, found only through the compiler's -sourcepath while the text preferences
 * screen (src/main/java/jp/velvaro/mdbooks/viewer/preference/TextPreferencesActivity.java,
 * issue #10) is excluded: ViewerFragment names it for the text viewer's button. Once the real file
 * is in the build, javac compiles that one and never reads this file; delete it then.
 */
public class TextPreferencesActivity extends AppCompatActivity {
}
