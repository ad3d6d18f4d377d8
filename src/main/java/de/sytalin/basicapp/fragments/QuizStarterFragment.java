package de.sytalin.basicapp.fragments;

import android.app.Fragment;

/**
 * Marks a quiz entry of the menu: MainActivity starts QuizActivity for it instead of showing it.
 */
public class QuizStarterFragment extends Fragment {
}
