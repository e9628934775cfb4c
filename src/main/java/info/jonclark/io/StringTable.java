/*
 * Collects rows of strings and writes them as one LaTeX tabular, with one column spec letter per
 * cell of the widest row.
 */
package info.jonclark.io;

import java.util.ArrayList;

import info.jonclark.util.LatexUtils;

/**
 * A table of text cells, rendered as a LaTeX tabular.
 */
public class StringTable {

	private final ArrayList<String[]> rows = new ArrayList<String[]>();

	public void addRow(String[] cells) {
		// The array is kept as given, so later changes to it show in the output.
		rows.add(cells);
	}

	/**
	 * @return a complete tabular environment with left-aligned columns, as many as the widest row;
	 *         cells are escaped for LaTeX
	 */
	public String toLatexString() {
		int nColumns = 0;
		for (String[] row : rows)
			nColumns = Math.max(nColumns, row.length);

		final StringBuilder builder = new StringBuilder("\\begin{tabular}{");
		for (int i = 0; i < nColumns; i++)
			builder.append('l');
		builder.append("}\n");
		for (String[] row : rows) {
			// Shorter rows just end early: for rows of 2 cells and 1 cell the spec is {ll}, and
			// the second row has no " & ".
			for (int i = 0; i < row.length; i++) {
				if (i > 0)
					builder.append(" & ");
				builder.append(LatexUtils.replaceLatexKillers(row[i]));
			}
			builder.append(" \\\\\n");
		}
		builder.append("\\end{tabular}");
		return builder.toString();
	}
}
