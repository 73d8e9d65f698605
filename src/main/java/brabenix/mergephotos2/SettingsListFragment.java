/*
 * Lists the stored snapper names, sorted, and tracks which one is selected in MainActivity. Add
 * makes or reuses an entry named "XXXX" and opens the edit screen through request 3, and Change
 * opens the edit screen for the current selection. Use makes the selection the current snapper,
 * saves it and sends request 1. gotVisibility must be called to fill the list and to move the
 * selection off a leftover "XXXX" entry.
 */
package brabenix.mergephotos2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import static brabenix.mergephotos2.AppPreferences.getUserList;
import static brabenix.mergephotos2.AppPreferences.setUserName;
import static brabenix.mergephotos2.AppPreferences.setUserSettings;
import static brabenix.mergephotos2.AppPreferences.userExists;
import static brabenix.mergephotos2.MainActivity.currentSnapper;
import static brabenix.mergephotos2.MainActivity.selectedSnapper;
import static brabenix.mergephotos2.MainActivity.setCurrentSnapper;

public class SettingsListFragment extends Fragment
{
    OnSettingsListFragmentListener mListener;
    public interface OnSettingsListFragmentListener {
        void onSettingsListFragmentRequest(int fragmenttorequest);
    }

    private ListView mExistingList;
    /**
     * This array backs the adapter in its sorted order, so a clicked position indexes the matching
     * name.
     */
    private String[] mExisting;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settingslist, container, false);

    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mExistingList = rootView.findViewById(R.id.existingList);
        mExistingList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mExistingList.setOnItemClickListener((parent, view, position, id) -> {
            MainActivity.setSelectedSnapper(mExisting[position]);
            mExistingList.setItemChecked(position, true);
        });

        Button addButton = rootView.findViewById(R.id.addButton);
        addButton.setOnClickListener(view -> {
            // The "XXXX" entry is created with zero offsets and an empty serial only when it is
            // absent, so an existing one keeps its values. Both branches select it, and it is
            // saved as the user name.
            if (!userExists("XXXX")) {
                setUserSettings("XXXX", 0, 0, 0, "");
                MainActivity.setSelectedSnapper("XXXX");
            }
            else
            {
                MainActivity.setSelectedSnapper("XXXX");
            }
            setUserName("XXXX");
            mListener.onSettingsListFragmentRequest(3);
          });

        Button changeButton = rootView.findViewById(R.id.changeButton);
        // This opens the edit screen for whatever name is selected now, from a tap or from
        // gotVisibility.
        changeButton.setOnClickListener(view -> mListener.onSettingsListFragmentRequest(3));

        Button useButton = rootView.findViewById(R.id.useButton);
        useButton.setOnClickListener(view -> {
            // The selected name becomes the current snapper and is persisted before control
            // returns to the host.
            setCurrentSnapper(selectedSnapper);
            setUserName(selectedSnapper);
            mListener.onSettingsListFragmentRequest(1);
        });
    }

    public void onResume() {
        super.onResume();
    }

    public void gotVisibility()
    {
        // An "XXXX" entry still selected means the edit screen was left without saving, so the
        // selection falls back to the current snapper before the list is rebuilt.
        if (selectedSnapper != null) {
            if (selectedSnapper.equals("XXXX")) {
                MainActivity.setSelectedSnapper(currentSnapper);
            }
        }
        populateExistingList();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        try
        {
            mListener = (OnSettingsListFragmentListener) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context + " must implement OnSettingsListFragmentListener");
        }
    }

    private void populateExistingList() {
        // The value stays -1 when no name matches, and then no row is checked.
        int selectedRow = -1;
        mExisting = getUserList();
        if (mExisting != null) {
            // The array is sorted in place before the adapter gets it, so row positions match
            // mExisting for the click handler.
            Arrays.sort(mExisting);
            for (int i = 0; i <= mExisting.length - 1; i++) {
                if (mExisting[i].equals(selectedSnapper)) {
                    selectedRow = i;
                }
            }
            ArrayAdapter<Object> existingArrayAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_checked, mExisting);
            mExistingList.setAdapter(existingArrayAdapter);
            if (selectedRow != -1) {
                mExistingList.setItemChecked(selectedRow, true);
            }
        }
        else {
            // A null name list empties the view, so no rows can be clicked.
            mExistingList.setAdapter(null);
        }
    }

}
