/*
 * Seeds the two fields from the setters when the dialog opens. login returns open's code, and only
 * okPressed copies the typed text back, so after a cancel the getters still give the seeded
 * values.
 */
package com.vd.cc.eclipse.client.rest;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.*;

/** Asks for the Cloud-Connector login; user name and password are what was typed on OK. */
public class LoginDialog extends Dialog {

	private String username, password;
	/**
	 * Package-visible, which lets the test in this package read them and type into them.
	 */
	Text usernameText, passwordText;

	public LoginDialog(Shell parent) {
		super(parent);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int login() {
		return open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.LoginDialog_0);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		usernameText = createField(area, Messages.LoginDialog_1, SWT.BORDER, username);
		passwordText = createField(area, Messages.LoginDialog_2, SWT.BORDER | SWT.PASSWORD, password);
		return area;
	}

	private Text createField(Composite parent, String label, int style, String value) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(250, SWT.DEFAULT));
		// A null seed shows as empty, since SWT Text throws on null text.
		text.setText(value == null ? "" : value);
		return text;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes these widgets.
		username = usernameText.getText();
		password = passwordText.getText();
		super.okPressed();
	}
}
