/*
 * Shows a one-time guide screen from a given layout and records, per guide name, that it has been
 * shown. newInstance returns null once the name is marked in the "MDBViewerGuide" preferences.
 * onCreateView sets that mark, inflates the layout and pops the back stack on any tap.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.velvaro.mdbooks.viewer.R;

public class GuideFragment extends Fragment {
    public static GuideFragment newInstance(Context context, String name, int layoutId) {
        SharedPreferences preferences = getPreferences(context);
        // Returns null instead of a fragment for a guide already shown, so callers must check
        // before adding it.
        if (preferences.getBoolean(name, false)) return null;

        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("layout", layoutId);

        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(args);
        return  fragment;
    }

    public String getName() {
        return getArguments().getString("name");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MDBViewerGuide", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themeContext = new ContextThemeWrapper(getActivity(), R.style.MDBViewerTheme);
        LayoutInflater li = inflater.cloneInContext(themeContext);

        Bundle args = getArguments();
        String name = args.getString("name");
        int layoutId = args.getInt("layout");
        // The flag is saved as soon as the view is built, not when the guide is dismissed, so
        // newInstance never offers this guide again once it has appeared.
        getPreferences(getActivity()).edit().putBoolean(name, true).apply();

        View view = li.inflate(layoutId, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the guide closes it by popping the back stack.
                getFragmentManager().popBackStack();
            }
        });

        ImageView icon = (ImageView) view.findViewById(R.id.guide_icon);
        // A layout without R.id.guide_icon is allowed; when the icon is present it is tinted
        // opaque white.
        if (icon != null) {
            icon.setColorFilter(Color.argb(255, 255, 255, 255));
        }

        return view;
    }
}
