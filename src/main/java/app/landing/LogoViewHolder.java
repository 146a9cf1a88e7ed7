/*
 * Holds a list row's logo ImageView and the one LogoLoader built for it, passing state saving,
 * state restoring and binding through to that loader.
 */
package app.landing;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Pharmacy;

/**
 * A holder for the logo view and methods for resource loading and
 * state saving.
 */
public class LogoViewHolder extends RecyclerView.ViewHolder {
    private ImageView logo;
    private LogoLoader logoLoader;

    public LogoViewHolder(View view) {
        super(view);
        // Find views
        logo = (ImageView) view.findViewById(R.id.logo);
        // The loader is created once per holder, so its logoChanged flag and the view's URL tag
        // persist across rebinds of a recycled holder.
        logoLoader = new LogoLoader(view.getContext().getApplicationContext(), logo);
    }

    public void restoreState(Bundle savedInstanceState) {
        logoLoader.restoreState(savedInstanceState);
    }

    public void saveState(Bundle outState) {
        logoLoader.saveState(outState);
    }

    public void bindLogo(Pharmacy theme) {
        // Rebinding the same URL costs almost nothing, because the loader returns early when the
        // view's tag already matches.
        logoLoader.bind(theme);
    }
}
