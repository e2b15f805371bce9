/*
 * Shows a twenty-key keypad whose presses type into the text field of a TextEcho applet named
 * m_11_1 on the same page. actionPerformed routes each button to valueInput, which appends a fixed
 * string, or to backSpace, which drops the last character. Both re-read the field first, so text
 * typed there directly is kept, then put the caret at the end and give the field focus back.
 * setCaiPermission switches all keys on or off and needs init to have run first.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//通常のキー一覧の作成

public class SansuB extends Applet implements ActionListener {

    TextField disp;
    /**
     * Indexes 0 to 9 hold the digit keys, 10 the decimal point, 11 to 14 the four operators, 15
     * equals, 16 backspace, 17 the remainder key and 18 and 19 the parentheses; actionPerformed
     * and setCaiPermission both rely on this numbering.
     */
    Button[] buttons = new Button[20];
    String s = "";
    char type = '=';

    public void init() {

        Label titleLabel = new Label("算数キー", Label.CENTER);

        buttons[1] = new Button("１");
        buttons[1].addActionListener(this);
        buttons[2] = new Button("２");
        buttons[2].addActionListener(this);
        buttons[3] = new Button("３");
        buttons[3].addActionListener(this);
        buttons[4] = new Button("４");
        buttons[4].addActionListener(this);
        buttons[5] = new Button("５");
        buttons[5].addActionListener(this);
        buttons[6] = new Button("６");
        buttons[6].addActionListener(this);
        buttons[7] = new Button("７");
        buttons[7].addActionListener(this);
        buttons[8] = new Button("８");
        buttons[8].addActionListener(this);
        buttons[9] = new Button("９");
        buttons[9].addActionListener(this);
        buttons[0] = new Button("０");
        buttons[0].addActionListener(this);
        buttons[10] = new Button("．");
        buttons[10].addActionListener(this);
        buttons[11] = new Button("＋");
        buttons[11].addActionListener(this);
        buttons[12] = new Button("－");
        buttons[12].addActionListener(this);
        buttons[13] = new Button("×");
        buttons[13].addActionListener(this);
        buttons[14] = new Button("÷");
        buttons[14].addActionListener(this);
        buttons[15] = new Button("＝");
        buttons[15].addActionListener(this);
        buttons[16] = new Button("←"); //BackSpace
        buttons[16].addActionListener(this);
        buttons[17] = new Button("あまり");
        buttons[17].addActionListener(this);
        buttons[18] = new Button("（");
        buttons[18].addActionListener(this);
        buttons[19] = new Button("）");
        buttons[19].addActionListener(this);

        Panel keys = new Panel();
        // Five rows of four cells hold exactly the twenty buttons, filled row by row in the add
        // order below: operators first, then 7 8 9 backspace, 4 5 6 remainder, 1 2 3 equals, and
        // 0, point and the two parentheses.
        keys.setLayout(new GridLayout(5, 4, 1, 1));

        keys.add(buttons[11]);
        keys.add(buttons[12]);
        keys.add(buttons[13]);
        keys.add(buttons[14]);
        keys.add(buttons[7]);
        keys.add(buttons[8]);
        keys.add(buttons[9]);
        keys.add(buttons[16]); //バックスペース
        keys.add(buttons[4]);
        keys.add(buttons[5]);
        keys.add(buttons[6]);
        keys.add(buttons[17]); //あまり
        keys.add(buttons[1]);
        keys.add(buttons[2]);
        keys.add(buttons[3]);
        keys.add(buttons[15]); //等号
        keys.add(buttons[0]);
        keys.add(buttons[10]);
        keys.add(buttons[18]); //左括弧
        keys.add(buttons[19]); //右括弧
        add(keys);
        setBackground( Color.white );
        setForeground( Color.black );
        // The lookup returns null when no applet of that name is on the page, and the keypad then
        // does nothing; an applet of another class under that name makes the cast throw
        // ClassCastException.
        TextEcho m_11_1 = (TextEcho)getAppletContext().getApplet( "m_11_1" );
        if ( m_11_1 != null ) {
            s = m_11_1.textField1.getText();
            m_11_1.textField1.select( s.length(), s.length() );
            m_11_1.textField1.requestFocus();
        }

    }
    /**
     * Appends value to whatever the field holds right now, e.g. "12" plus "＋" gives "12＋", then
     * selects the empty range at the end so the caret sits after the new character.
     */
    public void valueInput(String value) {

        TextEcho m_11_1 = (TextEcho)getAppletContext().getApplet( "m_11_1" );
        if ( m_11_1 != null ) {
            s = m_11_1.textField1.getText();
            s = s + value;
            m_11_1.textField1.setText( s );
            m_11_1.textField1.select( s.length(), s.length() );
            m_11_1.textField1.requestFocus();
        }
    }

    /**
     * Matches the source by reference against each button; digits, point and parentheses are
     * inserted as ASCII characters, while the operators and equals keep their full-width forms and
     * the remainder key inserts "…".
     */
    public void actionPerformed( ActionEvent event ) {
      if ( event.getSource() == buttons[16] ) {
            backSpace();
      }else if ( event.getSource() == buttons[17] ) {
            valueInput("…");
      }else if ( event.getSource() == buttons[1] ) {
            valueInput("1");
        }else if ( event.getSource() == buttons[2] ) {
            valueInput("2");
        }else if ( event.getSource() == buttons[3] ) {
            valueInput("3");
        }else if ( event.getSource() == buttons[4] ) {
            valueInput("4");
        }else if ( event.getSource() == buttons[5] ) {
            valueInput("5");
        }else if ( event.getSource() == buttons[6] ) {
            valueInput("6");
        }else if ( event.getSource() == buttons[7] ) {
            valueInput("7");
        }else if ( event.getSource() == buttons[8] ) {
            valueInput("8");
        }else if ( event.getSource() == buttons[9] ) {
            valueInput("9");
        }else if ( event.getSource() == buttons[0] ) {
            valueInput("0");
    }else if ( event.getSource() == buttons[10] ) {
            valueInput(".");
    }else if ( event.getSource() == buttons[11] ) {
            valueInput("＋");
    }else if ( event.getSource() == buttons[12] ) {
            valueInput("－");
    }else if ( event.getSource() == buttons[13] ) {
            valueInput("×");
    }else if ( event.getSource() == buttons[14] ) {
            valueInput("÷");
    }else if ( event.getSource() == buttons[15] ) {
            valueInput("＝");
    }else if ( event.getSource() == buttons[18] ) {
            valueInput("(");
            }else if ( event.getSource() == buttons[19] ) {
            valueInput(")");
        }
    }

    public void backSpace() {
        TextEcho m_11_1 = (TextEcho)getAppletContext().getApplet( "m_11_1" );
        if ( m_11_1 != null ) {
            s = m_11_1.textField1.getText();
            // The length check keeps an empty field from reaching substring(0, -1), which would
            // throw; e.g. "12＋" becomes "12".
            if ( s.length() > 0 ) {
                s = s.substring( 0, ( s.length() - 1 ) );
            }
            m_11_1.textField1.setText( s );
            m_11_1.textField1.select( s.length(), s.length() );
            m_11_1.textField1.requestFocus();
        }
    }

    /**
     * A value of 1 disables every key and any other value enables them all; the buttons must
     * already be filled by init or the loop throws NullPointerException.
     */
    public void setCaiPermission(int value) {
        if( value==1 ){
            for( int i=0; i<20; i++ )
                buttons[i].setEnabled( false );
        }else{
            for( int i=0; i<20; i++ )
                buttons[i].setEnabled( true );
            if( this.disp != null )
                this.disp.requestFocus();
        }
    }

    public String getCaiAnswer(){
        return "";
    }

    public void setCaiValue(int no, String value){
    }
}
