package com.dalnonex.example;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A second screen with Android 3.x widgets: a number picker whose value is shown below it, and a
 * list fragment of fruits whose tapped item is shown in the same place.
 */
public class PickerActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.picker);

    final TextView picked = (TextView) findViewById(R.id.picked);
    NumberPicker amount = (NumberPicker) findViewById(R.id.amount);
    amount.setMinValue(0);
    amount.setMaxValue(10);
    amount.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        picked.setText(getString(R.string.amount, newVal));
      }
    });

    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().add(R.id.fruit_list, new FruitListFragment()).commitNow();
    }
  }

  /** The fruits as a list fragment; a tapped fruit is shown in the activity's text. */
  public static class FruitListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
          getResources().getStringArray(R.array.fruits)));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
      ((TextView) getActivity().findViewById(R.id.picked)).setText((String) l.getItemAtPosition(position));
    }
  }
}
