/*
 * Tests locator parsing and matching. ParsedLocator.parse turns a query into QueryParts with a
 * strategy, a name, an optional index and an optional nested part. Locator.parseLocator picks the
 * selected value out of a recorded JSON locator. TTNativeElement.findElement and findElementCount
 * resolve parsed locators against a Robolectric view tree. The matching test has to start the
 * activity manager first, because the id strategy resolves resource names through ContextUtils.
 */
package com.dalnonex.android.touchtest.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.utils.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The locator rules: the query forms (strategy=value, [index] or [query], ttxp= paths,
 * xpath= and //), the recorder's JSON locators, and how each strategy matches views.
 */
@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

  @Test
  public void queryFormsParseIntoParts() {
    // Only the first '=' splits strategy from value, so "text=1+1=2" keeps "1+1=2" as its name. A
    // value with no strategy, like "Login", gets DEFAULT.
    QueryPart text = ParsedLocator.parse("text=OK").getQueryParts().get(0);
    assertEquals(LocatorStrategy.TEXT, text.getType());
    assertEquals("OK", text.getName());
    assertEquals("1+1=2", ParsedLocator.parse("text=1+1=2").getQueryParts().get(0).getName());
    assertEquals(LocatorStrategy.DEFAULT, ParsedLocator.parse("Login").getQueryParts().get(0).getType());
    assertEquals(LocatorStrategy.TEXT_STARTS_WITH, ParsedLocator.parse("textStartsWith=He").getQueryParts().get(0).getType());

    // A numeric [n] becomes the index and is cut from the name. Inside ttxp=, "[OK]" instead
    // becomes a nested DEFAULT part named OK.
    QueryPart indexed = ParsedLocator.parse("classname=Button[1]").getQueryParts().get(0);
    assertEquals("Button", indexed.getName());
    assertEquals(Integer.valueOf(1), indexed.getIndex());
    QueryPart nested = ParsedLocator.parse("ttxp=//Button[OK]").getQueryParts().get(0);
    assertEquals(LocatorStrategy.DEFAULT, nested.getNested().getType());
    assertEquals("OK", nested.getNested().getName());

    // Each "//" step of a ttxp path is its own QueryPart. A bare name in a path, like Button here,
    // is read as a CLASSNAME part.
    List<QueryPart> path = ParsedLocator.parse("ttxp=//LinearLayout//Button[1]").getQueryParts();
    assertEquals(2, path.size());
    assertEquals(LocatorStrategy.CLASSNAME, path.get(1).getType());
    assertEquals(Integer.valueOf(1), path.get(1).getIndex());
    // xpath= keeps any '=' of the expression; "//" is an xpath as it is.
    assertEquals("//Button[@text='OK']", ParsedLocator.parse("xpath=//Button[@text='OK']").getQueryParts().get(0).getName());
    assertEquals(LocatorStrategy.XPATH, ParsedLocator.parse("//Button").getQueryParts().get(0).getType());
  }

  @Test
  public void recordedJsonLocatorsGiveTheSelectedValue() {
    // The %s fills "selected". A dotted key such as "xpath.xpath_id" reaches into the nested
    // object. Text and id values come back with their strategy prefix; the xpath value comes back
    // as it is.
    String json = "{\"selected\":\"%s\",\"locators\":{\"text\":\"OK\",\"id\":\"button1\","
        + "\"xpath\":{\"xpath_id\":\"//Button[@id='button1']\"}}}";
    assertEquals("text=OK", Locator.parseLocator(String.format(json, "text")).getLocatorValue());
    assertEquals("id=button1", Locator.parseLocator(String.format(json, "id")).getLocatorValue());
    assertEquals("//Button[@id='button1']", Locator.parseLocator(String.format(json, "xpath.xpath_id")).getLocatorValue());
    // Anything else, a broken JSON text too, is a locator as it is.
    assertEquals("id=greet", Locator.parseLocator("id=greet").getLocatorValue());
    assertEquals("{text=OK", Locator.parseLocator("{text=OK").getLocatorValue());
    // DEPRECATED gives only the part after the strategy: "OK" out of "text=OK".
    assertEquals("OK", Locator.parseLocator("text=OK").getValueFor(LocatorStrategy.DEPRECATED));
  }

  @Test
  public void strategiesMatchViews() throws Exception {
    // Tree in child order: root holds label, ok, field, cancel, then a flipper whose single page
    // holds one view tagged "item".
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    LinearLayout root = new LinearLayout(activity);
    TextView label = new TextView(activity);
    label.setText("Hello World");
    label.setTag("greeting");
    label.setContentDescription("hi");
    Button ok = new Button(activity);
    ok.setText("OK");
    ok.setId(android.R.id.button1);
    EditText field = new EditText(activity);
    field.setHint("Your name");
    Button cancel = new Button(activity);
    cancel.setText("Cancel");
    ViewFlipper flipper = new ViewFlipper(activity);
    LinearLayout page = new LinearLayout(activity);
    View item = new View(activity);
    item.setTag("item");
    page.addView(item);
    flipper.addView(page);
    root.addView(label);
    root.addView(ok);
    root.addView(field);
    root.addView(cancel);
    root.addView(flipper);
    activity.setContentView(root);
    startActivityManager(activity);

    TTNativeElement element = TTNativeElement.elementWithView(root, true);
    // id accepts both the numeric resource id and its name, button1.
    assertSame(ok, find(element, "id=" + android.R.id.button1));
    assertSame(ok, find(element, "id=button1"));
    assertSame(ok, find(element, "text=OK"));
    // title matches on the button's text, just as text does.
    assertSame(ok, find(element, "title=OK"));
    assertSame(label, find(element, "partialText=llo W"));
    assertSame(label, find(element, "textStartsWith=Hell"));
    assertSame(cancel, find(element, "textEndsWith=cel"));
    // With several matches, the first in child order wins: Button gives ok, not cancel. classname
    // takes a simple or a fully qualified name.
    assertSame(ok, find(element, "classname=Button"));
    assertSame(label, find(element, "classname=android.widget.TextView"));
    assertSame(ok, find(element, "kindof=Button"));
    assertSame(label, find(element, "tag=greeting"));
    assertSame(label, find(element, "accessibilityLabel=hi"));
    assertSame(field, find(element, "placeholder=Your name"));
    // The index counts from zero among matches: [1] is cancel, the second Button. [2] has no third
    // Button, so it gives null.
    assertSame(cancel, find(element, "classname=Button[1]"));
    assertSame(cancel, find(element, "ttxp=//LinearLayout//Button[1]"));
    assertNull(find(element, "classname=Button[2]"));
    assertNull(find(element, "text=Nothing"));
    // kindof takes subclasses: the label, both buttons and the field are text views.
    assertEquals(4, element.findElementCount("kindof=TextView"));
    // classname needs the exact class, so only the label counts, while kindof also counted the
    // Button and EditText.
    assertEquals(1, element.findElementCount("classname=TextView"));
    // A flipper's current page is listed once, with its own children under it.
    assertEquals(1, element.findElementCount("tag=item"));
  }

  /**
   * Gives null when nothing matches, otherwise the matched element's view, so tests can compare
   * views by identity.
   */
  private static View find(TTNativeElement element, String locator) throws Exception {
    TTNativeElement found = element.findElement(ParsedLocator.parse(locator));
    return found == null ? null : found.getView();
  }

  /**
   * The id strategy reads resource names through ContextUtils, which takes its context from the
   * activity manager's current activity: start it and let it find the activity, as a session does.
   */
  private static void startActivityManager(Activity activity) throws InterruptedException {
    // The window is marked visible before init, so the manager can take this activity as current.
    activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    TTActivityManager.getInstance().init(activity, false);
    // ContextUtils.getInstance runs off the main thread while this thread keeps idling the main
    // looper, so any work it posts there can run instead of waiting forever.
    Thread reader = new Thread(new Runnable() {
      public void run() {
        ContextUtils.getInstance();
      }
    });
    reader.start();
    // Gives up after 60 seconds, checking every 10 ms whether the reader has finished.
    long end = System.currentTimeMillis() + 60000;
    while (reader.isAlive() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      reader.join(10);
    }
  }
}
