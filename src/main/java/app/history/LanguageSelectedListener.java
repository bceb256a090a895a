/*
 * Stores the spinner choice by using the selected position as an index into languages and saving
 * that string under "selected_language" in the activity's prefs. The position must be inside the
 * array's bounds.
 */
package app.history;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import il.co.mimelor.smartglasses.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final String[] languages;

    public LanguageSelectedListener(MainActivity mainActivity, String[] languages) {
        this.activity = mainActivity;
        this.languages = languages;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        SharedPreferences sharedPreferences = this.activity.prefs;
        if (sharedPreferences != null) {
            // apply() writes the change in the background without blocking the UI thread.
            sharedPreferences.edit().putString("selected_language", this.languages[position]).apply();
            return;
        }
        // When prefs has not been set yet, the Kotlin uninitialized-property exception is thrown
        // instead of saving, so the following throw is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("prefs");
        throw null;
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
