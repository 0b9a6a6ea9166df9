package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

public class AssistantIconView extends AbstractBaseAssistantView {

	public AssistantIconView(Context context) {
		super(context);
	}

	public AssistantIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AssistantIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Icons sit at even indexes with separators between them; a separator is
	// shown only when a visible icon precedes it and the icon after it is visible.
	private void updateTableRowVisibility(ViewParent layout) {
		// Any other parent is left untouched.
		if (layout instanceof TableLayout || layout instanceof TableRow) {
			ViewGroup parent = (ViewGroup) layout;
			int childCount = parent.getChildCount();
			boolean visible = false;
			// Example: children are icon A (gone), separator, icon B, separator, icon C. The first
			// separator is hidden because no visible icon precedes it; the second is shown.
			for (int iLoop = 0; iLoop < childCount; iLoop += 2) {
				// INVISIBLE counts as visible, since it still takes space.
				boolean iconVisible = parent.getChildAt(iLoop).getVisibility() != GONE;
				if (iLoop != 0) {
					((parent).getChildAt(iLoop - 1))
							.setVisibility(visible && iconVisible ? VISIBLE
									: GONE);
				}
				if (iconVisible) {
					visible = true;
				}
			}

			// A row with no visible icon is hidden; the table itself is never hidden.
			if (layout instanceof TableRow) {
				// The layout is a table row, set the visibility
				if (!visible) {
					parent.setVisibility(GONE);
				} else {
					parent.setVisibility(VISIBLE);
				}
			}
		}
	}

	/**
	 * Does nothing here; subclasses that track a license override it.
	 */
	@Override
	public void onLicenseChanged() {

	}

	protected void reportWidgetAction(String actionLabel) {
		ReportManager2 manager = new ReportManagerDelegate(this.getContext());
		// Nothing is sent when reporting is unavailable.
		if (manager.isAvailable2()) {
			Report report = ReportBuilder.create("event");
			report.putField("event", "widget_acted_upon");
			report.putField("category", "Widget");
			report.putField("action", "Widget Action");
			report.putField("feature", "Convenience");
			report.putField("label", actionLabel);
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("desired", "true");

			StatusManager.Status status = StatusManager.getInstance(this.getContext())
					.getStatus();
			// Any other status leaves the field out.
			if (status == StatusManager.Status.Safe) {
				report.putField("&cd11", "Green");
			} else if (status == StatusManager.Status.Risk) {
				report.putField("&cd11", "Red");
			} else if (status == StatusManager.Status.Reminding) {
				report.putField("&cd11", "Orange");
			}
			manager.report2(report);
		}
	}

	protected void refreshParentRow() {
		// Check for parent row
		ViewParent parent = this.getParent();
		// The row is updated before its table, so the table sees the row's new visibility.
		if (parent instanceof TableRow) {
			TableRow row = (TableRow) parent;
			// Check for the visibility of the parent row together with each
			// individual cell
			this.updateTableRowVisibility(row);
			// Check for the parent table
			parent = parent.getParent();
			this.updateTableRowVisibility(parent);
		}
	}
}
