package co.zalravel.ui.fragment;

/**
 * Name under which other screens reach the tutor screen's status values. The screen itself and
 * its status strings are in TutorProfileFragment.
 */
public class TutorFragment extends TutorProfileFragment {
    /**
     * The stored tutor_status of an application that waits for review.
     */
    public static final String STATUS_UNDER_REVIEW = statusPending;
}
