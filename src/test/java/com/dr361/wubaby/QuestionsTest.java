package com.dr361.wubaby;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

/**
 * Jobs 14 to 22: categories, question lists, the detail with its answers, favourites and asking.
 */
public class QuestionsTest extends ClinicTest {

	/** The favourite button of a detail: in the header for a baodian entry, else in the question row. */
	static Button favouriteButton(QuestionDetailActivity detail) {
		ListView list = detail.findViewById(R.id.list);
		awaitRows(list, 1);
		Button header = detail.findViewById(R.id.button_favourite);
		return header.getVisibility() == View.VISIBLE ? header : (Button) row(list, 0).findViewById(R.id.button_favourite);
	}
}
