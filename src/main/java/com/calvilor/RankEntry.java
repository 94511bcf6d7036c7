package com.calvilor;

public final class RankEntry {
	private String name = "";
	private String score = "";
	private String lastTime = "";

	public final String getName() {
		return this.name;
	}

	/**
	 * Indexes 0, 1 and 2 match name, score and LastTime as RankClient parses them; other indexes
	 * are ignored.
	 */
	public final void setColumn(int index, String column) {
		switch (index) {
			case 0:
				this.name = column;
				break;
			case 1:
				this.score = column;
				break;
			case 2:
				this.lastTime = column;
				break;
		}
	}

	public final String getScore() {
		return this.score;
	}
}
