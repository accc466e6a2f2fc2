/*
 * Shows a static information screen whose only logic is a custom action bar with a localized title
 * and a back arrow that closes the activity.
 */
package com.belrato.filapp.Filapp;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrato.filapp.R;

public class Information extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        this.configureToolBar();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow only finishes the activity, so the previous screen on the back stack shows
        // again.
        finish();
        return true;
    }

    private void configureToolBar(){
        ConstraintLayout view;
        TextView tittle;
        Window window = getWindow();
        // setStatusBarColor exists only from Lollipop, so older devices keep the theme's status
        // bar color.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        // Requires a theme that provides an action bar; the custom layout replaces the default
        // title view.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        // The custom layout's root is cast to ConstraintLayout, and its TextView with id title
        // receives the screen name.
        view = (ConstraintLayout) actionBar.getCustomView();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));
        tittle = view.findViewById(R.id.title);
        tittle.setText(R.string.INFORMATION_TITLE);
    }
}
