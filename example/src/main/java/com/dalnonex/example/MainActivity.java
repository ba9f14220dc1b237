package com.dalnonex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A one-screen app that the driver is woven into: a text field, a button that greets the name in
 * the field, and a short list whose tapped item is shown in the message.
 */
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    com.dalnonex.android.touchtest.TouchTestDriver.getInstance().setTouchTestApi(new ExampleTouchTestApi(this));

    final EditText name = (EditText) findViewById(R.id.name);
    final TextView message = (TextView) findViewById(R.id.message);
    final Button greet = (Button) findViewById(R.id.greet);
    greet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        message.setText(getString(R.string.greeting, name.getText()));
      }
    });

    // The keyboard's return key greets too.
    name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return greet.performClick();
      }
    });

    ListView fruits = (ListView) findViewById(R.id.fruits);
    fruits.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.fruits)));
    fruits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        message.setText((String) parent.getItemAtPosition(position));
      }
    });
  }
}
