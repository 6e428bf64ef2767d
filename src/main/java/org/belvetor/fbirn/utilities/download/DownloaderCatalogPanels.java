package org.belvetor.fbirn.utilities.download;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The titled panel of a subcatalog, added to its parent's panel below what that already holds: a
 * sub panel for the subcatalog's rows and nested catalogs, and a one-line status panel that stays
 * shown when {@link #hide() hide()} folds the sub panel away.
 */
public class DownloaderCatalogPanels {
	private final TitledBorder _border;
	private final JPanel _subPanel = new JPanel(new GridBagLayout());
	private final JPanel _hiddenPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

	/**
	 * basePanel must use GridBagLayout, or the cast below throws ClassCastException.
	 */
	public DownloaderCatalogPanels(JPanel basePanel, String title) {
		final JPanel panel = new JPanel(new BorderLayout());
		// The worker appends its error to the title when the subcatalog ends; show it at once.
		_border = new TitledBorder(title == null ? "" : title) {
			public void setTitle(String newTitle) {
				super.setTitle(newTitle);
				// The border is painted by its panel, so a new title needs a repaint of that
				// panel.
				panel.repaint();
			}
		};
		panel.setBorder(_border);
		// Status line on top, so it stays visible after hide().
		panel.add(_hiddenPanel, BorderLayout.NORTH);
		panel.add(_subPanel, BorderLayout.CENTER);

		GridBagLayout layout = (GridBagLayout) basePanel.getLayout();
		// Next free row is one below the lowest used; children at gridy 0 and 2 give 3, an empty
		// panel gives 0.
		int row = 0;
		for (Component c : basePanel.getComponents())
			row = Math.max(row, layout.getConstraints(c).gridy + 1);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = row;
		// Spans both columns of the base panel and stretches to its full width.
		constraints.gridwidth = 2;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, constraints);
	}

	public JPanel getSubPanel() { return _subPanel; }
	public JPanel getHiddenPanel() { return _hiddenPanel; }
	public TitledBorder getBorder() { return _border; }

	/** Folds the sub panel away, leaving the title and the status line. */
	public void hide() {
		_subPanel.setVisible(false);
		// revalidate makes the enclosing layout close the gap left by the folded panel.
		_hiddenPanel.revalidate();
		_hiddenPanel.repaint();
	}
}
