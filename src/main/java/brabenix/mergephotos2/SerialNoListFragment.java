/*
 * Lets the user pick one of the saved user names listed in AppPreferences and store it with the
 * serial number typed in the serialno field. Clicking a row records the name through
 * MainActivity.setSelectedSnapper and enables the Set button. Set saves the day, hour and minute
 * offsets from MainActivity.selectedSnapperInfo together with the typed serial number, makes the
 * name current, and asks the host to move on with request code 1. Cancel sends the same code
 * without saving. The host must implement OnSerialNoListFragmentListener and call gotVisibility
 * after the view exists to fill the field and the list.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

public class SerialNoListFragment extends Fragment {

    private String[] mExisting;
    private ListView mExistingList;
    OnSerialNoListFragmentListener mListener;
    private TextView serialNo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity receives the requests, so attaching to a context that does not
            // implement the listener fails at once with a ClassCastException.
            mListener = (OnSerialNoListFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnSerialNoListFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.serialnolist, container, false);
    }

    @Override
    public void onViewCreated(
            View rootView,
            Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mExistingList = rootView.findViewById(R.id.serialnoList);

        mExistingList.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes mExisting, which populateExistingList sorts before handing it
            // to the adapter, so the rows and the array stay in the same order.
            MainActivity.setSelectedSnapper(mExisting[position]);
            rootView.findViewById(R.id.setButton).setEnabled(true);
        });

        serialNo = rootView.findViewById(R.id.serialno);

        Button setButton = rootView.findViewById(R.id.setButton);
        // Starts disabled, so Set cannot be pressed until a row has been clicked in this view.
        setButton.setEnabled(false);
        setButton.setOnClickListener((view) -> {
            // A null or empty selected name makes Set do nothing, and the host is not notified.
            if (MainActivity.selectedSnapper != null) {
                if (!MainActivity.selectedSnapper.isEmpty()) {
                    String thisSnapper = MainActivity.selectedSnapper;
                    AppPreferences.setUserSettings(thisSnapper, MainActivity.selectedSnapperInfo.dayOffset,
                            MainActivity.selectedSnapperInfo.hourOffset,
                            MainActivity.selectedSnapperInfo.minuteOffset,
                            serialNo.getText().toString());
                    MainActivity.setSelectedSnapper(thisSnapper);
                    MainActivity.setCurrentSnapper(thisSnapper);
                    AppPreferences.setUserName(thisSnapper);
                    mListener.onSerialNoListFragmentRequest(1);
                }
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener((view) -> mListener.onSerialNoListFragmentRequest(1));
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Must run after onViewCreated; otherwise the null checks skip the field and the list, and
     * nothing is shown.
     */
    public void gotVisibility() {
        // Runs when the fragment is becoming visible.
        if (serialNo != null)
            serialNo.setText(MainActivity.passedValue);
        populateExistingList();
    }

    private void populateExistingList() {
        if (mExistingList != null) {
            // A null list from preferences clears the adapter, so no rows from an earlier list
            // remain.
            mExisting = AppPreferences.getUserList();
            if (mExisting != null) {
                Arrays.sort(mExisting);
                ArrayAdapter<Object> existingArrayAdapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_checked, mExisting);
                mExistingList.setAdapter(existingArrayAdapter);
                mExistingList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            } else mExistingList.setAdapter(null);
        }
    }

    public interface OnSerialNoListFragmentListener {
        void onSerialNoListFragmentRequest(int what);
    }
}
