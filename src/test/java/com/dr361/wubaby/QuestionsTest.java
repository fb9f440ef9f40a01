/*
 * Walks the question flows in QuestionBrowseActivity and QuestionDetailActivity: category screens,
 * list actions and paging, the detail with its answers, choosing a best answer, favourites,
 * sharing and the ask form. The static helpers chain together: browse builds a list screen from an
 * Intent, detail taps a row and builds the screen that the tap started, and question combines both
 * for a category and position. HomeTest reuses browse and favouriteButton. Sign-in state is read
 * when an activity is created, so tests rebuild the detail after signIn.
 */
package com.dr361.wubaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Categories, question lists, the detail with its answers, favourites and asking.
 */
public class QuestionsTest extends ClinicTest {

	/** The favourite button of a detail: in the header for a baodian entry, else in the question row. */
	static Button favouriteButton(QuestionDetailActivity detail) {
		ListView list = detail.findViewById(R.id.list);
		// The question row has to exist before either button can be chosen.
		awaitRows(list, 1);
		Button header = detail.findViewById(R.id.button_favourite);
		// The header button is used when it is visible; otherwise the one in row 0, the question
		// row, is used.
		return header.getVisibility() == View.VISIBLE ? header : (Button) row(list, 0).findViewById(R.id.button_favourite);
	}

	static QuestionBrowseActivity browse(Intent intent) {
		return Robolectric.buildActivity(QuestionBrowseActivity.class, intent).setup().get();
	}

	static ListView list(Activity activity) {
		return activity.findViewById(R.id.list);
	}

	/** Opens the detail of the question that a list shows at a position, as a tap on it does. */
	static QuestionDetailActivity detail(Activity activity, int position) {
		ListView list = list(activity);
		// Needs position + 1 rows so that the tapped row exists; position 2 waits for three rows.
		awaitRows(list, position + 1);
		// The adapter's item id is passed as a real tap would pass it, since the list's listener
		// may read it.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		return Robolectric.buildActivity(QuestionDetailActivity.class, nextStarted(activity)).setup().get();
	}

	/**
	 * Opens a fetch_qa list for the category and then the question at that position.
	 */
	static QuestionDetailActivity question(int category, int position) {
		return detail(browse(new Intent("fetch_qa").putExtra("catid", category)), position);
	}

	@Test
	public void categoriesListTheTopLevelAndATapListsItsQuestions() {
		// Built with fetch_qa and no catid, this screen lists the three top-level categories.
		CategaryQuestionsBrowseActivity categories = Robolectric.buildActivity(CategaryQuestionsBrowseActivity.class,
				new Intent("fetch_qa")).setup().get();
		ListView list = list(categories);
		awaitRows(list, 3);
		assertEquals(3, list.getCount());
		assertEquals("孕期", text(row(list, 0), R.id.name));
		list.performItemClick(row(list, 1), 1, list.getAdapter().getItemId(1));
		Intent questions = nextStarted(categories);
		assertEquals("fetch_qa", questions.getAction());
		// Tapping the second category sends catid 2.
		assertEquals(2, questions.getIntExtra("catid", 0));
		ListView rows = list(browse(questions));
		awaitRows(rows, 2);
		assertEquals("宝宝几个月添加辅食", text(row(rows, 0), R.id.item_question));
	}

	@Test
	public void categoryByIdListsTheTopLevelCategoriesTheServerReturns() {
		// catid 0 lists the whole top level (three rows), while catid 2 below lists only that one
		// category.
		CategaryQuestionsBrowse1Activity whole = Robolectric.buildActivity(CategaryQuestionsBrowse1Activity.class,
				new Intent("fetch_qa").putExtra("catid", 0)).setup().get();
		awaitRows(list(whole), 3);
		assertEquals(3, list(whole).getCount());

		CategaryQuestionsBrowse1Activity one = Robolectric.buildActivity(CategaryQuestionsBrowse1Activity.class,
				new Intent("fetch_qa").putExtra("catid", 2)).setup().get();
		ListView list = list(one);
		awaitRows(list, 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("育儿", text(row(list, 0), R.id.name));
		list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
		assertEquals(2, nextStarted(one).getIntExtra("catid", 0));
	}

	@Test
	public void aFullPageAddsTheLoadMoreRowAndAShortOneEndsIt() {
		ListView list = list(browse(new Intent("fetch_qa").putExtra("catid", 1)));
		// Seven rows: a first page of questions plus a load-more row at index 6, which holds the
		// progress view.
		awaitRows(list, 7);
		assertEquals(7, list.getAdapter().getCount());
		View more = row(list, 6);
		assertTrue(more.findViewById(R.id.progress) != null);
		more.performClick();
		// After the next page there are eight rows and the last one is a question, so a short page
		// leaves no load-more row behind.
		awaitRows(list, 8);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("孕早期总是恶心怎么办", text(row(list, 7), R.id.item_question));
	}

	@Test
	public void everyListActionFetchesItsRowsAndNoRowsShowTheDefaultText() {
		// Each action reads its own extra: keyword, SearchManager.QUERY for ACTION_SEARCH, catid
		// for fetch_baodian, uid for search_doctor.
		assertEquals(2, rows(new Intent("search_qa").putExtra("keyword", "孕晚期")));
		assertEquals(1, rows(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "咖啡")));
		assertEquals(7, rows(new Intent("search_baodian").putExtra("keyword", "新生儿")));
		assertEquals(7, rows(new Intent("fetch_baodian").putExtra("catid", 21)));
		assertEquals(3, rows(new Intent("search_doctor").putExtra("uid", 101)));
		assertEquals(6, rows(new Intent("search_all").putExtra("keyword", "天")));

		// When a keyword matches nothing, the default text shows search_defalut and the adapter
		// stays empty.
		QuestionBrowseActivity none = browse(new Intent("search_all").putExtra("keyword", "没有这个词"));
		assertTrue(await(() -> none.findViewById(R.id.default_text).getVisibility() == View.VISIBLE));
		assertEquals(string(R.string.search_defalut), text(none.getWindow().getDecorView(), R.id.default_text));
		assertEquals(0, list(none).getAdapter().getCount());
	}

	private static int rows(Intent intent) {
		final QuestionBrowseActivity browse = browse(intent);
		// Stops at rows or at the default text, so it returns 0 for an empty result and does not
		// wait forever.
		await(() -> list(browse).getAdapter().getCount() > 0
				|| browse.findViewById(R.id.default_text).getVisibility() == View.VISIBLE);
		return list(browse).getAdapter().getCount();
	}

	@Test
	public void detailShowsTheQuestionAndItsAnswersWithFloorsAndTheDoctorsIcon() {
		// Third question of category 11; its two answers make three rows.
		QuestionDetailActivity detail = question(11, 2);
		ListView list = list(detail);
		awaitRows(list, 3);
		View question = row(list, 0);
		assertEquals("孕早期总是恶心怎么办", text(question, R.id.question_title));
		// The date is formatted in the test JVM's time zone, just as the app does, so the expected
		// text is computed here rather than written out.
		assertEquals("mama " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(1765000100000L)),
				text(question, R.id.user_time));
		assertEquals("怀孕七周，每天早上都恶心呕吐，吃不下东西。", text(question, R.id.question_content));
		View doctor = row(list, 1);
		// Answer floors count from 1: the first answer is floor 1 and the second is floor 2.
		assertEquals("-->1楼", text(doctor, R.id.storeyNum));
		assertEquals("王医生", text(doctor, R.id.publishuser));
		// The doctor's icon is the ImageView's image drawable, not its background as on the home
		// rows.
		assertEquals(R.drawable.doctor_m,
				shadowOf(((ImageView) doctor.findViewById(R.id.userImage)).getDrawable()).getCreatedFromResId());
		assertEquals("-->2楼", text(row(list, 2), R.id.storeyNum));
	}

	@Test
	public void answerNeedsALoginAndTextThenShowsInTheList() {
		QuestionDetailActivity detail = question(12, 1);
		EditText answer = detail.findViewById(R.id.edit_answer);
		detail.findViewById(R.id.button_answer).performClick();
		assertEquals(string(R.string.login_please), awaitToast());
		// Without a login, the answer box hint also changes to login_please.
		assertEquals(string(R.string.login_please), answer.getHint().toString());

		signIn("mama", "123456");
		// Rebuilt after signIn, since the old detail keeps the logged-out state it was created
		// with.
		detail = question(12, 1);
		ShadowToast.reset();
		detail.findViewById(R.id.button_answer).performClick();
		assertEquals(string(R.string.post_content_non_zero), awaitToast());

		ShadowToast.reset();
		((EditText) detail.findViewById(R.id.edit_answer)).setText("多补钙，睡前拉伸小腿。");
		detail.findViewById(R.id.button_answer).performClick();
		assertEquals(string(R.string.tips_saved), awaitToast());
		ListView list = list(detail);
		awaitRows(list, 2);
		// The new answer comes right after the question row, as row 1.
		assertEquals("多补钙，睡前拉伸小腿。", text(row(list, 1), R.id.answer_content));
	}

	@Test
	public void onlyTheQuestionsOwnerChoosesTheBestAnswerOnce() {
		signIn("baba", "654321");
		ListView others = list(question(11, 2));
		awaitRows(others, 3);
		// baba does not own the question, so the best-answer button is hidden.
		assertEquals(View.GONE, row(others, 1).findViewById(R.id.button_best).getVisibility());

		signIn("mama", "123456");
		QuestionDetailActivity detail = question(11, 2);
		ListView list = list(detail);
		awaitRows(list, 3);
		ShadowToast.reset();
		row(list, 1).findViewById(R.id.button_best).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(string(R.string.tips_saved), awaitToast());
		// Once a best answer is chosen, the other answers lose the button and the chosen one is
		// disabled with the zuijia_best background.
		await(() -> row(list, 2).findViewById(R.id.button_best).getVisibility() == View.GONE);
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.button_best).getVisibility());
		Button best = row(list, 1).findViewById(R.id.button_best);
		assertFalse(best.isEnabled());
		assertEquals(R.drawable.zuijia_best, shadowOf(best.getBackground()).getCreatedFromResId());
	}

	@Test
	public void favouriteNeedsALoginThenAddsAndRemoves() {
		QuestionDetailActivity detail = question(1, 0);
		// Logged out, the favourite tap shows only the login toast.
		favouriteButton(detail).performClick();
		assertEquals(string(R.string.login_please), awaitToast());

		signIn("mama", "123456");
		detail = question(1, 0);
		Button favourite = favouriteButton(detail);
		assertEquals("收藏", favourite.getText().toString());
		favourite.performClick();
		assertEquals("已收藏", favourite.getText().toString());
		// Looked up again after the click, so the label must stay the same even if the list redrew
		// its rows.
		assertEquals("已收藏", favouriteButton(detail).getText().toString());
		favourite.performClick();
		assertEquals("收藏", favourite.getText().toString());
		assertEquals("收藏", favouriteButton(detail).getText().toString());
	}

	@Test
	public void shareSendsTheQuestionAndTheAnswer() {
		QuestionDetailActivity detail = question(11, 2);
		ListView list = list(detail);
		awaitRows(list, 2);
		// The share button on the first answer row sends a chooser that wraps ACTION_SEND, with
		// the question title as subject and text that includes the answer.
		row(list, 1).findViewById(R.id.button_share).performClick();
		Intent chooser = nextStarted(detail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("孕早期总是恶心怎么办", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("少食多餐"));
	}

	/**
	 * Fills both fields, clears old toasts, submits, and returns the toast text the submit
	 * produced.
	 */
	private static String post(WriteQuestionActivity write, String title, String content) {
		((EditText) write.findViewById(R.id.edit_title)).setText(title);
		((EditText) write.findViewById(R.id.edit_content)).setText(content);
		ShadowToast.reset();
		write.findViewById(R.id.post_question).performClick();
		return awaitToast();
	}

	@Test
	public void askingChecksEachFieldInOrderThenPostsUnderTheCategory() throws Exception {
		WriteQuestionActivity loggedOut = Robolectric.buildActivity(WriteQuestionActivity.class).setup().get();
		// Logged out, the signin_tips toast shows before any field is checked.
		assertEquals(string(R.string.signin_tips), post(loggedOut, "标题", "内容"));

		signIn("mama", "123456");
		WriteQuestionActivity write = Robolectric.buildActivity(WriteQuestionActivity.class).setup().get();
		// Waits for the user's score, which the screen loads after it opens.
		assertTrue(await(() -> text(write.getWindow().getDecorView(), R.id.myscore).equals("U币:100")));
		// A 21-character title and a 141-character content, each one refused as too long.
		String longTitle = "一二三四五六七八九十一二三四五六七八九十一";
		String longContent = new String(new char[141]).replace('\0', '字');
		// The checks run in a fixed order, each reached only when the earlier ones pass: title
		// empty, title too long, content empty, content too long, no category, disclaimer not
		// checked.
		assertEquals(string(R.string.post_title_non_zero), post(write, "", "内容"));
		assertEquals(string(R.string.post_title_too_long), post(write, longTitle, "内容"));
		assertEquals(string(R.string.post_content_non_zero), post(write, "孩子夜里总哭", ""));
		assertEquals(string(R.string.post_content_too_long), post(write, "孩子夜里总哭", longContent));
		assertEquals(string(R.string.post_category_non_zero), post(write, "孩子夜里总哭", "八个月，夜里醒好几次。"));

		write.findViewById(R.id.category).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView categories = dialog.findViewById(R.id.area_list);
		// The second category in the dialog is the one that the final list below opens with catid
		// 2.
		categories.performItemClick(row(categories, 1), 1, categories.getAdapter().getItemId(1));
		assertEquals("育儿", ((Button) write.findViewById(R.id.category)).getText().toString());
		assertEquals(string(R.string.post_disclaimer_error), post(write, "孩子夜里总哭", "八个月，夜里醒好几次。"));

		((CheckBox) write.findViewById(R.id.be_sure)).setChecked(true);
		server.stop(0);
		// A failed post must enable the submit button again and close the progress dialog so the
		// user can retry.
		assertEquals(string(R.string.exception_io), post(write, "孩子夜里总哭", "八个月，夜里醒好几次。"));
		assertTrue(write.findViewById(R.id.post_question).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		startServer();
		assertEquals(string(R.string.tips_saved), post(write, "孩子夜里总哭", "八个月，夜里醒好几次。"));
		assertTrue(write.isFinishing());
		// The new question comes first in its category's list.
		ListView list = list(browse(new Intent("fetch_qa").putExtra("catid", 2)));
		awaitRows(list, 3);
		assertEquals("孩子夜里总哭", text(row(list, 0), R.id.item_question));
	}
}
