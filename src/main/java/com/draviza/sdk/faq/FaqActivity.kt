/*
 * Shows a three-page ViewPager2 with matching tabs for FAQ, feedback submission and the feedback
 * list. FaqPagerAdapter creates each page by position, and TabLayoutMediator labels the tabs and
 * keeps tab and page selection in step. The activity-scoped FaqViewModel drives navigation through
 * its turnToChat value: true switches to the list page and false to the FAQ page.
 */
package com.draviza.sdk.faq

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.WebFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class FaqActivity : BaseActivity() {
    lateinit var tabLayout : TabLayout
    lateinit var viewPager2: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_faq)
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).run {
            setOnClickListener {
                finish()
            }
        }
        findViewById<TextView>(R.id.bbg_layout_title_text).run {
            this.setPadding(0, 0, 0, 8)
            setBackgroundResource(R.color.bbg_layout_title_bg)
            setText(R.string.bbg_title_feedback)
        }
        viewPager2 = findViewById(R.id.activity_faq_view_pager)
        // The adapter must be set before the mediator below attaches, because TabLayoutMediator
        // needs an adapter when attach is called.
        viewPager2.adapter = FaqPagerAdapter(this, supportFragmentManager)

        tabLayout = findViewById<TabLayout>(R.id.activity_faq_tab_title).apply {
            // Labels follow the adapter's positions: 0 is FAQ, 1 is feedback and every other
            // position is the feedback list.
            TabLayoutMediator(this, viewPager2) { tab, position ->
                tab.text = when(position) {
                    0 -> "FAQ"
                    1 -> getString(R.string.bbg_text_feedback)
                    else -> getString(R.string.bbg_text_feedback_list)
                }
            }.attach()
        }

        // The ViewModel is scoped to this activity, so a page fragment that requests FaqViewModel
        // from the activity gets this same instance.
        ViewModelProvider(this).get(FaqViewModel::class.java).run {
            turnToChat.observe(this@FaqActivity, Observer {
                // true goes to index 2 (FaqListFragment) and false to index 0 (WebFragment).
                viewPager2.setCurrentItem(if (it) 2 else 0)
            })
        }
    }

    class FaqPagerAdapter(activity: FragmentActivity, fm: FragmentManager) :
        FragmentStateAdapter(activity) {
        var activity : FragmentActivity = activity
        override fun getItemCount(): Int {
            // Has to match the three tab labels the mediator assigns.
            return 3
        }

        /**
         * FragmentStateAdapter calls this whenever a page is needed, so a page may get a fresh
         * fragment instance; any position above 1 falls through to FaqListFragment.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    WebFragment()
                }
                1 -> {
                    SubmitFaqFragment()
                }
                else -> {
                    FaqListFragment()
                }
            }
        }
    }
}
