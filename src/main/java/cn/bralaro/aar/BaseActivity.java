package cn.bralaro.aar;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the share screens: the title bar's home button goes to onTitleHomeClick.
 */
public class BaseActivity extends AppCompatActivity {

    void onTitleHomeClick() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onTitleHomeClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
