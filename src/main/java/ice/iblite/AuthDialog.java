/*
 * Modal login prompt. The constructor builds a grid of name and password fields with OK and
 * Cancel, places the dialog over its parent and shows it. The constructor returns only after the
 * dialog is disposed, and then the caller reads the entered name and password.
 */
package ice.iblite;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AuthDialog extends Dialog implements ActionListener 
{
	private String name;
	private String password;
	private Button cancelButton;
	private Button ok;
	private TextField nameField;
	private TextField passwordField;


	AuthDialog( Frame parent, String site )
	{
		super( parent, "Login Required", true );
		Label title = new Label( new StringBuffer().append("Logon to ").append(site).toString(), Label.CENTER );
		add( "North", title );
		
		Panel area = new Panel();
		area.setLayout( new GridLayout(3,2) );
		
		area.add( new Label( "Name     : ", Label.RIGHT ) );
		nameField = new TextField( 10 );
		nameField.addActionListener(this);
		area.add( nameField );

		area.add( new Label( "Password : ", Label.RIGHT ) );
		passwordField = new TextField(10);
		passwordField.setEchoChar('*');
		passwordField.addActionListener(this);
		area.add( passwordField );
		
		ok = new Button( "OK" );
		ok.addActionListener(this);
		area.add( ok );
		
		cancelButton = new Button( "Cancel" );
		cancelButton.addActionListener(this);
		area.add( cancelButton );
		
		add( "Center", area );
		pack();
		
		Point pos = parent.getLocation();
		Dimension size = parent.getSize();
		
		// Centers horizontally over the parent, e.g. parent width 600 and dialog width 200 puts it
		// 200 px in from the parent's left edge, and 50 px below its top.
		setLocation( pos.x + (size.width-this.getSize().width)/2, pos.y + 50 );
		// Blocks because the dialog is modal, until actionPerformed disposes it.
		show();	
	}
	
	public void actionPerformed( ActionEvent event )
	{
		// Pressing Enter in the password field submits like OK.
		if( event.getSource() == ok || event.getSource() == passwordField )
		{
			//store the entered values and close the modal dialog.
			name = nameField.getText();
			password = passwordField.getText();
			dispose();
		}
		else if( event.getSource() == cancelButton )
		{
			//no need to do anything with it, just make sure modal dialog is cancelled.
			password = null;
			// Both values null tell the caller the login was cancelled.
			name = null;
			dispose();
		}
		else if( event.getSource() == nameField )
		{
			//let the user move to the password field, no need to handle Tab.
			nameField.transferFocus();
		}

		return;
	}
	
	String getUserName()
	{
		// Null after Cancel, otherwise the text typed, which may be empty.
		return name;
	}

	String getPassword()
	{
		return password;
	}

}
