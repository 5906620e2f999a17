/*
 * Builds a titleless, rounded message dialog entirely from its arguments bundle: a title, an HTML
 * message, an optional link and illustration, and one or two buttons. Button taps and the back key
 * report an outcome keyed by the "request" argument through deliverData or deliverResult. These
 * reach the ResultListener that onAttach picks up, or the target fragment when the request code is
 * -1. The listener must be set in onAttach before any tap, and onDetach clears it, so anything
 * reported after detaching is dropped.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.lantavia.antivirus.R

class MessageDialogFragment : DialogFragment() {
	companion object {
		/**
		 * Passes the "extra_data" Intent on to deliverData, and dismisses only after that call,
		 * while the listener is still attached.
		 */
		private fun onPositiveClick(fragment: MessageDialogFragment, args: Bundle?, extraData: Intent?,
				view: View) {

			fragment.deliverData(args?.getInt("request", -1), extraData)
			fragment.dismiss()
		}

		/**
		 * The negative button goes through deliverResult, so extra_data never reaches the listener
		 * from this path.
		 */
		private fun onNegativeClick(fragment: MessageDialogFragment, args: Bundle?, view: View) {
			fragment.deliverResult(args?.getInt("request", -1), Activity.RESULT_OK)
			fragment.dismiss()
		}
	}

	private lateinit var mPositiveBtn: Button
	private lateinit var mNegativeBtn: Button
	private lateinit var mContentTv: TextView
	private lateinit var illustrationImageView: ImageView
	private var listener: ResultListener? = null

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val args = arguments
		val dialog: Dialog = if (args != null) {
			object : Dialog(requireActivity(), arguments!!.getInt("theme")) {
				override fun onBackPressed() {
					super.onBackPressed()
					// Only the back key reports a cancellation here. A touch outside dismisses the
					// dialog without calling deliverResult.
					deliverResult(args.getInt("request", -1), Activity.RESULT_CANCELED)
				}
			}
		} else {
			object : Dialog(requireActivity()) {
				override fun onBackPressed() {
					super.onBackPressed()
					// In this branch args is null, so the listener gets onResult(null,
					// RESULT_CANCELED).
					deliverResult(args?.getInt("request", -1), Activity.RESULT_CANCELED)
				}
			}
		}

		dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_rounded_background)
		// Android requires requestWindowFeature to be called before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
		dialog.setContentView(R.layout.dialog_message)
		dialog.setCanceledOnTouchOutside(true)
		val title = args?.getInt("title")
		val positiveText = args?.getInt("positive_button")
		val negativeText = args?.getInt("negative_button")
		val extraData = args?.getParcelable<Intent>("extra_data")
		val titleTextView = dialog.findViewById<TextView>(R.id.dialog_title)
		val illustrationId = args?.getInt("illustration")
		val link = args?.get("link")
		mContentTv = dialog.findViewById(R.id.dialog_content)
		// A missing "title" key reads as 0 and hides the title. With no arguments at all, title is
		// null and the text is set to null.
		if (title == 0) {
			titleTextView.visibility = View.GONE
		} else {
			titleTextView.text = title?.let { getString(it) }
		}
		mPositiveBtn = dialog.findViewById(R.id.button_positive)
		mNegativeBtn = dialog.findViewById(R.id.button_negative)
		illustrationImageView = dialog.findViewById(R.id.dialog_illustration)
		// "msg" may be literal HTML or a string resource id; resolveText handles both.
		mContentTv.text = Html.fromHtml(args?.get("msg")?.let { resolveText(it) })
		mContentTv.movementMethod = LinkMovementMethod.getInstance()
		// 0 means there is no illustration, so the layout's own image stays.
		if (illustrationId != null && illustrationId != 0) {
			illustrationImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), illustrationId))
		}
		// The link row shows only when a "link" value is present.
		if (link != null) {
			dialog.findViewById<View>(R.id.dialog_link_layout).visibility = View.VISIBLE
			val linkTextView = dialog.findViewById<TextView>(R.id.dialog_link)
			linkTextView.movementMethod = LinkMovementMethod.getInstance()
			linkTextView.text = Html.fromHtml(resolveText(link))
		}
		mPositiveBtn.text = positiveText?.let { getString(it) }
		mPositiveBtn.setOnClickListener { onPositiveClick(this, args, extraData, it) }
		// A missing or 0 "negative_button" hides the button, leaving only the positive one.
		if (negativeText == 0) {
			mNegativeBtn.visibility = View.GONE
		} else {
			mNegativeBtn.text = negativeText?.let { getString(it) }
			mNegativeBtn.setOnClickListener { onNegativeClick(this, args, it) }
		}
		return dialog
	}

	private fun deliverData(requestCode: Int?, data: Intent?) {
		// Nothing is delivered, not even through targetFragment, unless the parent fragment or the
		// attached context implements ResultListener.
		if (listener == null) {
			return
		}
		// Request code -1, the default when "request" is unset, sends RESULT_OK to targetFragment
		// with targetRequestCode instead of the listener.
		if (requestCode != null && requestCode == -1) {
			val target = targetFragment
			if (target != null) target.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
		} else {
			// The data may be null when no "extra_data" was given.
			listener?.onResultData(requestCode, data)
		}
	}

	private fun deliverResult(requestCode: Int?, resultCode: Int) {
		if (listener == null) {
			return
		}

		// As in deliverData, -1 goes to targetFragment with targetRequestCode, and always as
		// RESULT_CANCELED.
		if (requestCode != null && requestCode == -1) {
			targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
		} else {
			// Any other code, including null from missing arguments, reaches the listener with the
			// resultCode unchanged.
			listener?.onResult(requestCode, resultCode)
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The fragment that showed this dialog (as its parent) gets the results, else the context;
		// when neither is a ResultListener every result is silenced.
		listener = parentFragment as? ResultListener ?: context as? ResultListener
	}

	// Arguments hold either literal text or a string resource id.
	private fun resolveText(it: Any) = if (it is String) {
		it
	} else {
		getString(it as Int)
	}

	override fun onDetach() {
		super.onDetach()
		// Deliveries after this point return early.
		listener = null
	}

	/**
	 * onResultData carries the positive tap and its Intent. onResult carries negative taps and
	 * back presses.
	 */
	interface ResultListener {
		fun onResult(requestCode: Int?, resultCode: Int)
		fun onResultData(requestCode: Int?, data: Intent?)
	}
}
