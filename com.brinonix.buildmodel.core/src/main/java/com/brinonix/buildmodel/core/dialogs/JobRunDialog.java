/*
 * Dialog that shows one row per entry of an environment group and lets the user choose or type
 * each value. It sorts the group by position, then adds a name label and an editable drop-down for
 * each entry in a two-column grid. Each combo's starting text is written into the group at once
 * with setChoice, so every index has a choice even if nothing is changed. Later edits go through a
 * modify listener keyed by the index stored on each combo. The caller reads the results from the
 * same EnvironmentGroup it passed in.
 */
package com.brinonix.buildmodel.core.dialogs;

import com.brinonix.buildmodel.core.internal.Environment;
import com.brinonix.buildmodel.core.internal.EnvironmentGroup;
import com.brinonix.buildmodel.core.internal.Messages;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class JobRunDialog extends Dialog {

	/**
	 * Shared with the caller: the dialog writes choices into this object instead of returning
	 * them.
	 */
	public EnvironmentGroup  environment = null;

  public JobRunDialog(Shell parent, EnvironmentGroup environment) {
      super(parent);
      this.environment = environment;
  }

  public Control createDialogArea(Composite parent) {
    Composite c = (Composite) super.createDialogArea(parent);

    GridLayout l = new GridLayout();
    l.numColumns = 1;
    c.setLayout(l);
    c.setLayoutData(new GridData(GridData.FILL_BOTH));

    //Label to describe dialog functionality
    Label lbl1 = new Label(c,SWT.SHADOW_IN);
    lbl1.setText(Messages.getString("JobRunDialog.HEADER_INFO1"));

    lbl1.getBounds();
    Composite compSub = new Composite(c,SWT.BORDER);
    // Two equal-width columns, so each row pairs a name label with its combo.
    GridLayout subLayout = new GridLayout(2,true);
    compSub.setLayout(subLayout);
    compSub.setLayoutData(new GridData(GridData.FILL_BOTH));
    // These two empty labels fill the first row, so the name/combo pairs start on the second row.
    Label lblLeft = new Label(compSub,SWT.NONE);
    GridData gridData = new GridData(GridData.FILL_VERTICAL);
    lblLeft.setLayoutData(gridData);

    Label lblRight = new Label(compSub,SWT.NONE);
    gridData = new GridData(GridData.FILL_VERTICAL);
    lblRight.setLayoutData(gridData);

    // Build page contents
    environment.orderByPosition();
    ArrayList list = (ArrayList) environment.getList();

    final Label[]   labelArray = new Label[list.size()];
    final CCombo[]  comboArray = new CCombo[list.size()];

    for(int i=0; i<list.size();i++) {
      labelArray[i] = new Label(compSub,SWT.NONE);
      labelArray[i].setText(((Environment)list.get(i)).getName());
      gridData = new GridData(GridData.FILL_VERTICAL);
      labelArray[i].setLayoutData(gridData);
      comboArray[i] = new CCombo(compSub,SWT.FLAT | SWT.DROP_DOWN);
      String[] valueOptions = ((Environment)list.get(i)).getValueOptions();

      // With an option list, the items are added in order and the first is selected. Otherwise a
      // non-null value becomes the single, selected item. Otherwise one empty item is added, so
      // getText returns "".
      if(valueOptions!=null) {
        for (int j = 0; j < valueOptions.length; j++) {
          comboArray[i].add(valueOptions[j],j);
        }
        comboArray[i].select(0);
      } else {
        String text=((Environment)list.get(i)).getValue();
        if(text!=null) {
          comboArray[i].add(text);
          comboArray[i].select(0);
        } else
          comboArray[i].add("");
      }
      // Records the starting text right away; options {"dev","prod"} store "dev" for this index
      // even if the combo is never touched.
      environment.setChoice(i, comboArray[i].getText());

      // Keeping the index on the widget lets the listener find which choice to update from the
      // event source alone.
      comboArray[i].setData(new Integer(i));

      if(i==0)
        comboArray[i].setFocus();

      gridData = new GridData(GridData.FILL_BOTH);
      comboArray[i].setLayoutData(gridData);

      comboArray[i].addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          // Runs on every text change, typed or selected, so the group always holds the combo's
          // current text.
          environment.setChoice(((Integer)((CCombo)e.getSource()).getData()).intValue(),((CCombo)e.getSource()).getText());
        }
      });
    }

    return c;
  }

  public void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText(Messages.getString("JobRunDialog.DIALOG_TITLE"));
  }
}
