package com.lantavia.antivirus.intro

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.q_2
import androidx.viewpager.widget.ViewPager
import com.lantavia.antivirus.ActivityHelper
import com.lantavia.antivirus.BDApplication
import com.lantavia.antivirus.KeepAliveAppService
import com.lantavia.antivirus.R
import com.lantavia.antivirus.activities.BaseActivity
import com.lantavia.antivirus.activities.WebViewActivity
import com.lantavia.antivirus.ec.AnalyticsTracker
import com.lantavia.scanner.ScanEngine
import compat.ColorCompat
import databinding.ActivityIntroBinding
import databinding.FragmentIntroPageBinding
import monitoring.MonitoringManager
import util.UiUtils

/**
 * The optional intro
 *
 */
class IntroActivity : BaseActivity() {

    companion object {

        /**
         * Resources describing a single intro page
         */
        data class IntroPageInfo(
            val iconRes: Int, val titleRes: Int, val descRes: Int,
            val agreeTextRes: Int = 0, val iAgreeVisible: Boolean
        )

        val pages = ArrayList<IntroPageInfo>(3)

        init {
            /**
             * The list indices must match the three indicator circles and the page numbers used in
             * showPage. The last entry is the only page with iAgreeVisible, and it finishes the
             * intro.
             */
            pages.add(0, IntroPageInfo(R.drawable.icon_intro, R.string.intro_welcome, R.string.intro_welcome_desc, iAgreeVisible = false))
            pages.add(1, IntroPageInfo(R.drawable.auto_pilot, R.string.intro_autopilot, R.string.intro_autopilot_desc, iAgreeVisible = false))
            pages.add(2, IntroPageInfo(R.drawable.icon_intro, R.string.intro_terms_conditions, R.string.intro_terms_conditions_desc, R.string.intro_agree_terms, true))
        }

    }

    /**
     * Fragment that holds a single intro page
     */
    class IntroPageFragment: Fragment() {

        private var binding: FragmentIntroPageBinding? = null

        /**
         * Throws once binding is null, so this must only be read between view creation and the
         * point where V0 clears binding.
         */
        private val getBinding: FragmentIntroPageBinding get() = binding!!

        private fun createLinkSpan(url: String): ClickableSpan {
            return object: ClickableSpan() {
                override fun onClick(v: View) {
                    val urlIntent = WebViewActivity.createIntent(
                        this@IntroPageFragment.activity,
                        url
                    )
                    // createIntent may return null, in which case the click does nothing.
                    if (urlIntent != null) {
                        this@IntroPageFragment.O1().startActivity(urlIntent)
                    }
                }
            }
        }

        private val pageNumber: Int
            get() {
                // Returns -1 when the argument is absent, and pages[-1] would throw. getItem
                // always sets this argument.
                return requireArguments().getInt("arg.page.number", -1)
            }

        private fun onAgreeClicked(view: View) {
            // if the i agree checkbox is selected then close intro VIEW
            if (getBinding.agreeCheckbox.isChecked) {
                val context = activity
                (context as IntroActivity).finishWithAgreement()
            } else {
                UiUtils.showMessage(view.context, o0(R.string.check_agreement_to_continue), true, true)
            }
        }

        private fun setLinkText(label: TextView, linkPath: String) {
            val currText = label.text
            val signature = SpannableStringBuilder(currText)
            applyLinkSpan(signature, "##", createLinkSpan(linkPath))
            label.text = signature
            label.movementMethod = LinkMovementMethod.getInstance()
        }

        private fun applyLinkSpan(
            spannable: SpannableStringBuilder,
            labelPlaceholder: String,
            span: ClickableSpan) {

            val text = spannable.toString()
            val linkStartIndex = 0 + labelPlaceholder.length + text.indexOf(labelPlaceholder, 0, false)
            val linkEndIndex = text.indexOf(labelPlaceholder, linkStartIndex, false)
            if (linkStartIndex >= labelPlaceholder.length && linkEndIndex > -1) {
                // With the placeholder "##", "Read ##EULA## now" gives start 7 and end 11, so the
                // span covers "EULA". SPAN_EXCLUSIVE_EXCLUSIVE lets the span move with the
                // deletions below.
                spannable.setSpan(span, linkStartIndex, linkEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The closing marker is deleted first so that linkStartIndex still points into
                // unchanged text when the opening marker is removed. The span then ends up on 5..9.
                spannable.delete(linkEndIndex, linkEndIndex + labelPlaceholder.length)
                spannable.delete(linkStartIndex - labelPlaceholder.length, linkStartIndex)
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {

            // inflate the binding for this fragment
            binding = FragmentIntroPageBinding.inflate(inflater, group, false)

            // the intro page info is determined by the number of the page
            val info: IntroPageInfo = pages[pageNumber]

            // set the resources for the page graphics and text
            getBinding.introIcon.setImageResource(info.iconRes)
            getBinding.introTitle.setText(info.titleRes)
            getBinding.introDesc.setText(info.descRes)

            // if the page contains the user agreement
            if (info.iAgreeVisible) {
                // make the agreement views visible
                getBinding.agreeButton.visibility = View.VISIBLE
                getBinding.agreementLayout.visibility = View.VISIBLE
                // search for the '##' string representing the html link to the eula and replace with the span
                setLinkText(getBinding.subscriptionAgreementText, "eula")

                // search for the '##' string representing the html link to the privacy policy and replace with the span
                setLinkText(getBinding.privacyDesc, "privacy-policy")

                // set the on click listener
                getBinding.agreeButton.setOnClickListener { view: View -> onAgreeClicked(view) }
            } else {
                // hide the agreement views
                getBinding.agreeButton.visibility = View.GONE
                // INVISIBLE keeps the agreement layout's space, while the button is removed from
                // the layout entirely.
                getBinding.agreementLayout.visibility = View.INVISIBLE
            }

            // return the layout for this fragment
            return getBinding.root
        }


        override fun V0() {
            super.V0()
            // This drops the view binding so the fragment holds no views after this call.
            binding = null
        }
    }

    /**
     * Pager adapter that provides the intro page fragments
     */
    private inner class IntroPagerAdapter(fm: FragmentManager): q_2(fm) {

        override fun getCount(): Int {
            return pages.size
        }

        override fun getItem(position: Int): Fragment {
            val intropageFragment = IntroPageFragment()
            val arguments = Bundle()
            arguments.putInt("arg.page.number", position)
            intropageFragment.Y1(arguments)
            return intropageFragment
        }
    }

    private lateinit var pageAdapter: IntroPagerAdapter
    private var inactiveColor = 0
    private var activeColor = 0
    private lateinit var binding: ActivityIntroBinding
    private var currentPage = -1

    private fun finishWithAgreement() {
        // Both flags are stored before features, monitoring and auto-scan are enabled.
        appState.setIntroCompleted(true)
        appState.setTermsAccepted(true)
        if (appState.isRegularVariant()) {
            UiUtils.onIntroAccepted(this)
            AnalyticsTracker.Companion.getInstance().enable()
        }
        MonitoringManager.start()
        windowController.setEnabled(true)
        BDApplication.Companion.enableFeatures()
        ScanEngine.getInstance().setAutoScanEnabled(true)
        // make sure we run in foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ActivityHelper.isServiceRunning()) {
            startForegroundService(Intent(this, KeepAliveAppService::class.java))
        }
        // we're done!
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun cancelIntro() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun onNextClicked(view: View) {
        // This stops Next from advancing past the last page.
        if (currentPage < pages.size - 1) {
            binding.viewPager.currentItem = currentPage + 1
        }
    }

    private fun onSkipClicked(view: View) {
        // if we are not on the final page
        if (currentPage != pages.size - 1) {
            // set the current page to the final page
            binding.viewPager.currentItem = (pages.size - 1)
        } else {
            cancelIntro()
        }
    }

    private fun showPage(page: Int) {
        // This is kept in step with the pager through onPageSelected, and the Next and Skip
        // handlers rely on it.
        currentPage = page

        // reset the colors for the indicator circles
        binding.pageIndicator1.setColorFilter(inactiveColor)
        binding.pageIndicator2.setColorFilter(inactiveColor)
        binding.pageIndicator3.setColorFilter(inactiveColor)

        // depending on the page
        when (page) {
            // set the correct active circle image color
            0 -> binding.pageIndicator1.setColorFilter(activeColor)
            1 -> binding.pageIndicator2.setColorFilter(activeColor)
            2 -> binding.pageIndicator3.setColorFilter(activeColor)
        }

        // we keep the next button and activate it's new text only if we are not on the last page
        if (page == 0 || page == 1) {
            binding.nextButton.visibility = View.VISIBLE
            binding.nextButton.text = getString(R.string.intro_next)
            // change the text on the left bottom button
            binding.skipButton.text = getString(R.string.intro_skip)
            // For the final page hide the next button
        } else {
            binding.nextButton.visibility = View.GONE
            binding.skipButton.text = getString(R.string.intro_no_thanks)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pageAdapter = IntroPagerAdapter(supportFragmentManager)

        // cache color for page circle indicators
        inactiveColor = ColorCompat.getColor(this, R.color.bg_disk_shape)
        activeColor = ColorCompat.getColor(this, R.color.accent_color)

        // bind the UI and show it
        binding = ActivityIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // initialize the view pager with the adapter
        binding.viewPager.setAdapter(pageAdapter)

        // set the listener that will update the item under view
        binding.viewPager.c(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                showPage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // set listener on the next button
        binding.nextButton.setOnClickListener { view -> onNextClicked(view) }

        // set listener on the cancel / skip button
        binding.skipButton.setOnClickListener { view -> onSkipClicked(view) }

        // we always start from first page
        binding.viewPager.currentItem = 0

        // show first page
        showPage(0)
    }
}
