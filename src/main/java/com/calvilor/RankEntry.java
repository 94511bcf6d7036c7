/*
 * Holds one ranking row as three strings, filled by column index from parsed XML; the score stays
 * text.
 */
package com.calvilor;

public final class RankEntry {
	private String name = "";
	private String score = "";
	private String lastTime = "";

	public final String getName() {
		return this.name;
	}

	/**
	 * Index 0 is name, 1 score, 2 lastTime; any other index is ignored.
	 */
	public final void setColumn(int index, String value) {
		switch (index) {
			case 0:
				this.name = value;
				break;
			case 1:
				this.score = value;
				break;
			case 2:
				this.lastTime = value;
				break;
		}
	}

	public final String getScore() {
		return this.score;
	}
}
