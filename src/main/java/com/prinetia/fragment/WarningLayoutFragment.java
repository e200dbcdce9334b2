/*
 * Owns a warning panel with an image, a message and a retry button, hidden when its view is
 * created. The show methods fill the panel for a network failure, a server failure or a plain
 * message, but leave its visibility to setLayoutVisibility. Retry vibrates, blinks the button and,
 * when the host is a MainActivity, repeats the last tag search stored by AppController.
 */
package com.prinetia.fragment;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinetia.AppController;
import com.prinetia.MainActivity;
import com.prinetia.R;

public class WarningLayoutFragment extends Fragment {

    LinearLayout warningLayout;
    LinearLayout retryButton;
    ImageView warningImage;
    TextView warningMessage;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public WarningLayoutFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewHierarchy = inflater.inflate(R.layout.warning_message_layout, container, false);

        warningLayout = (LinearLayout) viewHierarchy.findViewById(R.id.warningMessageLayout);
        // Starts hidden; the show methods set content only, so callers must also call
        // setLayoutVisibility to reveal the panel.
        warningLayout.setVisibility(View.GONE);
        warningImage = (ImageView) viewHierarchy.findViewById(R.id.warningMessageLayoutImage);
        warningMessage = (TextView) viewHierarchy.findViewById(R.id.warningMessageLayoutText);
        retryButton = (LinearLayout) viewHierarchy.findViewById(R.id.warningMessageLayoutBtn);

        // init retry button
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().vibrate();
                blinkButton(retryButton);

                // warning layout retry button -> repeat the last search
                if (getActivity() instanceof MainActivity) {
                    String lastQuery = AppController.getInstance().getLastTagSearchQuery(); // get last query
                    ((MainActivity) getActivity()).searchSimilarTags(lastQuery);
                }
            }
        });

        return viewHierarchy;
    }

    public void setLayoutVisibility(int visibility) {
        warningLayout.setVisibility(visibility);
    }

    /**
     * The network warning is the only one that also requests focus for the panel; its image is
     * drawn at 20% opacity.
     */
    public void showNetworkNotAvailableWarning() {
        warningImage.setVisibility(View.VISIBLE);
        warningImage.setBackgroundResource(R.drawable.no_network_warning);
        warningImage.setAlpha(0.2f);
        warningMessage.setText(R.string.warning_network_not_available);
        warningLayout.requestFocus();
        retryButton.setVisibility(View.VISIBLE);
    }

    public void showServiceNotAvailableWarning() {
        warningImage.setVisibility(View.VISIBLE);
        warningImage.setBackgroundResource(R.drawable.service_repairing);
        // Drawn fainter than the network image, at 10% opacity.
        warningImage.setAlpha(0.1f);
        warningMessage.setText(R.string.warning_server_error);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Posted to the main looper so it runs after the click returns. The background must be a
     * TransitionDrawable, which is started and then reversed, each over 200 ms.
     */
    private void blinkButton(final LinearLayout btn) {
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TransitionDrawable td = (TransitionDrawable) btn.getBackground();
                td.startTransition(200);
                td.reverseTransition(200);
            }
        });
    }

    /**
     * Used for messages with no retry: hides both the image and the retry button so only the text
     * shows.
     */
    public void showWarning(String message) {
        warningImage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        warningMessage.setText(message);
    }
}
