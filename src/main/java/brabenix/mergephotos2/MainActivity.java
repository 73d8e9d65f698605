/*
 * Hosts four screens as fragments in one container; they are added once and then hidden or shown,
 * never replaced. Each fragment's listener callback passes a request number from 1 to 4, and
 * showFragment maps it to a tag, shows only that fragment and then calls its visibility hook so it
 * can refresh. Snapper and passed-value state lives in the view model. The static setters write it
 * there and copy the result back into public static fields that the fragments read. Those setters
 * depend on onCreate having stored the view model first.
 */
package brabenix.mergephotos2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import brabenix.globalRoutines.SnapperInfo;

/**
 * Hosts the photo, snapper list, snapper detail and serial-number screens in one container.
 * Requests: 1 photo screen, 2 snapper list, 3 snapper detail, 4 serial-number screen.
 */
public class MainActivity extends AppCompatActivity implements PhotoFragment.OnPhotoFragmentListener,
        SettingsListFragment.OnSettingsListFragmentListener,
        SettingsDetailFragment.OnSettingsDetailFragmentListener,
        SerialNoListFragment.OnSerialNoListFragmentListener
{
    // Copies of the view model's state, read by the fragments
    public static String currentSnapper = "";
    /**
     * Holds what the view model returns for currentSnapper; it stays null until setCurrentSnapper
     * first runs.
     */
    public static SnapperInfo currentSnapperInfo;
    public static String selectedSnapper = "";
    public static SnapperInfo selectedSnapperInfo;
    public static String passedValue;
    public static int maxPhotos = 0;

    /**
     * Static so the static setters can reach it; each onCreate overwrites it, so the setters act
     * on the most recently created activity's view model.
     */
    private static MyViewModel viewModel;

    /**
     * Index i is the tag for request i+1, and onCreate adds the fragments in this same order, so
     * both arrays must stay aligned.
     */
    private final String[] tags = {"photo", "settingsList", "settingsDetail", "serialNoList"};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ViewModelProvider hands back the same MyViewModel when the activity is recreated, so
        // snapper state survives a rotation while the preferences object is set anew.
        viewModel = new ViewModelProvider(this).get(MyViewModel.class);
        viewModel.setAppPrefs(new AppPreferences());
        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs only on a first launch; after recreation the fragment manager restores all four
        // fragments with their hidden state, and adding them again would create duplicates under
        // the same tags.
        if (fragmentManager.findFragmentByTag(tags[0]) == null)
        {
            Fragment[] fragments = {new PhotoFragment(), new SettingsListFragment(), new SettingsDetailFragment(), new SerialNoListFragment()};
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < fragments.length; i++)
            {
                transaction.add(R.id.container, fragments[i], tags[i]);
                // Only the photo screen (index 0) starts out visible.
                if (i > 0)
                    transaction.hide(fragments[i]);
            }
            // commitNow makes the fragments findable by tag immediately, which showFragment relies
            // on.
            transaction.commitNow();
        }
    }

    /**
     * Request n selects tags[n-1]; for example, request 3 gives "settingsDetail". Any value
     * outside 1..4 throws ArrayIndexOutOfBoundsException.
     */
    private void showFragment(int request)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hides every fragment, including the target; the show that follows in the same
        // transaction runs later, so the target ends up visible.
        for (String tag : tags)
            transaction.hide(fragmentManager.findFragmentByTag(tag));
        Fragment shown = fragmentManager.findFragmentByTag(tags[request - 1]);
        // Commits synchronously so the fragment is already visible when its visibility hook runs.
        transaction.show(shown).commitNow();

        if (shown instanceof PhotoFragment)
            ((PhotoFragment) shown).gotVisibility();
        else if (shown instanceof SettingsListFragment)
            ((SettingsListFragment) shown).gotVisibility();
        else if (shown instanceof SettingsDetailFragment)
            ((SettingsDetailFragment) shown).gotVisibilty();
        else
            ((SerialNoListFragment) shown).gotVisibility();
    }

    @Override
    public void onPhotoFragmentRequest(int request)
    {
        showFragment(request);
    }

    @Override
    public void onSettingsListFragmentRequest(int fragmenttorequest)
    {
        showFragment(fragmenttorequest);
    }

    @Override
    public void onSettingsDetailFragmentRequest(int fragmenttorequest)
    {
        showFragment(fragmenttorequest);
    }

    @Override
    public void onSerialNoListFragmentRequest(int what)
    {
        showFragment(what);
    }

    /**
     * Routes the name through the view model and copies back what it stores, so the static fields
     * always mirror the view model rather than the raw argument.
     */
    public static void setCurrentSnapper(String name)
    {
        viewModel.setCurrentSnapper(name);
        currentSnapper = viewModel.currentSnapper();
        currentSnapperInfo = viewModel.currentSnapperInfo();
    }

    public static void setSelectedSnapper(String name)
    {
        viewModel.setSelectedSnapper(name);
        selectedSnapper = viewModel.selectedSnapper();
        selectedSnapperInfo = viewModel.selectedSnapperInfo();
    }

    /**
     * Same round trip as the snapper setters.
     */
    public static void setPassedValue(String value)
    {
        viewModel.setPassedValue(value);
        passedValue = viewModel.getPassedValue();
    }
}
