/*
 * Runs a five-page, full-screen tutorial in which each page is a TutorialPageFragment pushed onto
 * the fragment back stack. pageIndex tracks the current page. showPage pushes the matching
 * fragment and goBack pops it, and both then refresh the counter and the buttons. The system UI is
 * hidden on create and again on resume.
 */
package quaveria.reader

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class TutorialActivity : AppCompatActivity() {
	/**
	 * The current page, from 1 to 5. onLoadNext raises it, goBack lowers it, and it is saved when
	 * the activity is re-created.
	 */
	private var pageIndex: Int = 1
	/**
	 * Stays true until the first forward step and is never set back, so the back key does nothing
	 * before that step.
	 */
	private var onFirstPage: Boolean = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_tutorial)

		// On re-creation the fragment manager restores the pages already pushed, so only the
		// controls are refreshed and no page is added again.
		if (savedInstanceState != null) {
			pageIndex = savedInstanceState.getInt("pageIndex", 1)
			onFirstPage = savedInstanceState.getBoolean("onFirstPage", true)
			refreshControls()
		} else {
			// load page
			showPage()
		}

		// make fullscreen
		hideSystemUi()
		window.decorView.setOnSystemUiVisibilityChangeListener(TutorialVisibilityListener(this))
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putInt("pageIndex", pageIndex)
		outState.putBoolean("onFirstPage", onFirstPage)
	}

	private fun refreshControls() {
		// The counter shows the back-stack depth rather than pageIndex, so it reads "3 of 5" once
		// three pages have been pushed.
		findViewById<TextView>(ViewIds.tutorial_pager_count).text =
			supportFragmentManager.backStackEntryCount.toString() + " of 5"
		findViewById<TextView>(ViewIds.tutorial_go_back_button).visibility =
			if (pageIndex == 1) View.INVISIBLE else View.VISIBLE
		findViewById<TextView>(ViewIds.tutorial_go_forward_button).visibility =
			if (pageIndex == 5) View.INVISIBLE else View.VISIBLE
		findViewById<TextView>(ViewIds.tutorial_skip_button).visibility =
			if (pageIndex != 5) View.VISIBLE else View.INVISIBLE
	}

	private fun showPage() {
		// Page numbers map to fragment variants two higher, so page 3 gives variant 5. Any other
		// index falls back to variant 3.
		val fragment: TutorialPageFragment = when (pageIndex) {
			2 -> TutorialPageFragment(4)
			3 -> TutorialPageFragment(5)
			4 -> TutorialPageFragment(6)
			5 -> TutorialPageFragment(7)
			else -> TutorialPageFragment(3)
		}

		supportFragmentManager.beginTransaction().add(findViewById<FrameLayout>(ViewIds.fragLayout).id, fragment).also {
			it.addToBackStack(null)
			it.commit()
		}

		// Runs the commit now, so backStackEntryCount already counts the new page when the
		// controls are refreshed.
		supportFragmentManager.executePendingTransactions()

		runOnUiThread { refreshControls() }
	}

	private fun goBack() {
		// With only one page left on the stack, going back closes the tutorial instead of popping
		// the last page.
		if (supportFragmentManager.backStackEntryCount > 1) {
			supportFragmentManager.popBackStack()
			pageIndex -= 1

			supportFragmentManager.executePendingTransactions()

			runOnUiThread { refreshControls() }
		} else finish()
	}

	fun hideSystemUi() {
		// Enables regular immersive mode.
		// For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
		// Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
				// Set the content to appear under the system bars so that the
				// content doesn't resize when the system bars hide and show.
				or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				// Hide the nav bar and status bar
				or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				or View.SYSTEM_UI_FLAG_FULLSCREEN)
	}

	override fun onResume() {
		super.onResume()
		hideSystemUi()
		window.decorView.setOnSystemUiVisibilityChangeListener(TutorialVisibilityListener(this))
	}

	override fun onBackPressed() {
		if (onFirstPage) return
		goBack()
	}
	fun onGoBack(view: View) = goBack()
	fun onSkipTutorial(view: View) = finish()
	fun onLoadNext(view: View) {
		onFirstPage = false
		pageIndex += 1
		showPage()
	}
}
