/*
 * Shows the dashboard info pages in a ViewPager fed by DashboardPagerAdapter, with a TabLayout
 * bound to that pager, and closes the screen when the up arrow is pressed.
 */
package quaveria.reader

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import adapters.DashboardPagerAdapter

class DashboardMoreInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_more_info)

        val pagerAdapter = DashboardPagerAdapter(this.supportFragmentManager)

        ViewIds.dash_more_info_pager.let {
            findViewById<ViewPager>(it)
                .adapter = pagerAdapter

            // setupWithViewPager builds the tabs from the pager's adapter, so the adapter is set
            // on the pager before this call.
            findViewById<TabLayout>(ViewIds.dash_more_info_tab_layout)
                .setupWithViewPager(findViewById(it))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow just finishes this activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
