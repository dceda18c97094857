/*
 * A fragment that inflates one of eight layouts chosen by an integer variant. Variants 0 to 2 give
 * the dashboard info pages, 3 to 6 give the first four tutorial pages, and any other value gives
 * the fifth tutorial page.
 */
package quaveria.reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class TutorialPageFragment() : Fragment() {
    // The variant is kept in the arguments, so a page that is re-created with the activity shows
    // the same layout.
    constructor(variant: Int) : this() {
        arguments = Bundle().apply { putInt("variant", variant) }
    }

    /**
     * requireArguments throws when the no-argument constructor was used and no arguments were set,
     * so the variant constructor must be used to build a page.
     */
    private val variant: Int get() = requireArguments().getInt("variant")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return when (variant) {
			// For example, variant 7, from tutorial page 5, matches none of these cases and
			// reaches the else branch.
			0 -> inflater.inflate(R.layout.fragment_dash_more_info_contactless, container, false)
			1 -> inflater.inflate(R.layout.fragment_dash_more_info_manual, container, false)
			2 -> inflater.inflate(R.layout.fragment_dash_more_info_qrcode, container, false)
			3 -> inflater.inflate(R.layout.fragment_tutorial1, container, false)
			4 -> inflater.inflate(R.layout.fragment_tutorial2, container, false)
			5 -> inflater.inflate(R.layout.fragment_tutorial3, container, false)
			6 -> inflater.inflate(R.layout.fragment_tutorial4, container, false)
			else -> inflater.inflate(R.layout.fragment_tutorial5, container, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
