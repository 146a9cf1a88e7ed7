package app.transition;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screen fragments, so that hosts can hold any of them under one type.
 */
public class BaseFragment extends Fragment {
}
