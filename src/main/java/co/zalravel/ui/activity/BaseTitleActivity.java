package co.zalravel.ui.activity;

/**
 * Name under which the detail screens reach the shared action-bar base with its title. All of its
 * behaviour is in BaseActionBarActivity.
 */
public abstract class BaseTitleActivity extends BaseActionBarActivity {
}
