/*
 * A fragment showing a tappable label above a WebView panel that expands and collapses with
 * animations. onCreateView reads HTML and label text from the fragment arguments and loads the
 * HTML into the WebView. It also wires the label's click to togglePanel, which switches the panel
 * between VISIBLE and GONE. getPanelContent exposes the WebView to callers and returns null until
 * onCreateView has run.
 */
package rpl.android.cscs.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.TextView;

public class CollapsiblePanelFragment extends Fragment {

    private TextView labelView;
    private String labelText;
    WebView panelContent;
    private String html;
    
    /**
     * The direction is chosen from the current visibility. GONE means expand with R.anim.a, and
     * anything else, VISIBLE or INVISIBLE, means collapse with R.anim.b.
     */
    private void togglePanel() {
      if (panelContent.getVisibility() == View.GONE) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.a);
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation anim) {
          }

          @Override
          public void onAnimationEnd(Animation anim) {
          }

          @Override
          public void onAnimationRepeat(Animation anim) {
          }
        });
        // Visibility is set before the animation starts because a GONE view is not drawn, so the
        // expand would not be seen otherwise.
        panelContent.setVisibility(View.VISIBLE);
        panelContent.startAnimation(animation);
      } else {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.b);
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation anim) {
          }

          @Override
          public void onAnimationEnd(Animation anim) {
            // The panel is hidden once the collapse animation has finished
            panelContent.setVisibility(View.GONE);
          }

          @Override
          public void onAnimationRepeat(Animation anim) {
          }
        });
        // Unlike the expand, the view stays visible while this animation runs, and its visibility
        // changes only in onAnimationEnd.
        panelContent.startAnimation(animation);
      }
    }

    public WebView getPanelContent() {
    	return panelContent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    	
      View view = inflater.inflate(R.layout.a,
          container, false);

      labelView = (TextView)view.findViewById(R.id.a);
      panelContent = (WebView)view.findViewById(R.id.b);

      // Arguments are optional. Without them, or without a key, the fields keep their current
      // values and the matching step below is skipped.
      if (this.getArguments() != null) {
        this.html = this.getArguments().getString("html");
        this.labelText = this.getArguments().getString("labeltext");
      }

      if (html != null) {
    	  // The HTML is loaded as is, without URL decoding, so characters such as '#' and '%' are kept.
    	  panelContent.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    	  // 0xFF000000 is opaque black in ARGB.
    	  panelContent.setBackgroundColor(0xFF000000);
      }

      if (labelText != null) {
    	  labelView.setText(labelText);
      }

      labelView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
        	togglePanel();
        }});

      // Returning false leaves the touch unconsumed, so the WebView still handles scrolling and
      // taps itself.
      panelContent.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			return false;
		}
	});

      // Keeps this fragment instance, along with its html and labelText fields, across
      // configuration changes such as rotation instead of recreating it.
      setRetainInstance(true);

      return view;
    }

}
