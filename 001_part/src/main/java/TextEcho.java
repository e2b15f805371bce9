/*
 * Shows one text field filling the whole applet; other applets edit it directly, and getCaiAnswer
 * reads it.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.TextField;

public class TextEcho extends Applet {
  boolean isStandalone = false;
  Dimension size;
  String appletName = null;
  TextField textField1 = new TextField();

  //Get a parameter value
  public String getParameter(String key, String def) {
    // A standalone run reads a system property; otherwise the applet parameter is used, falling
    // back to def when absent, so a missing NAME gives "".
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }

  //Construct the applet
  public TextEcho() {
  }

  //Initialize the applet
  public void init() {
    try {
      appletName=getParameter("NAME", "");

    }
    catch(Exception e) {
      e.printStackTrace();
    }
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception {


    size = getSize();
    // The null layout set below keeps these bounds; the font size is the applet height minus 5,
    // e.g. 30 pixels gives 25.
    textField1.setBounds(new Rectangle(0, 0, size.width, size.height));
    textField1.setText("");
    textField1.setFont(new Font("Dialog", Font.PLAIN, size.height-5));
    add(textField1, null);
    setLayout(null);
  }

  //Get Applet information
  public String getAppletInfo() {
    return "Applet Information 20030527";
  }
  //Get parameter info
  public String[][] getParameterInfo() {
    return null;
  }

  public String getCaiAnswer(){
    return textField1.getText();
  }

  public void setCaiPermission(int flag){
    // Only flag 0 clears the field; other values leave the text as is.
    if(flag==0){
      textField1.setText("");
    }
  }
}
