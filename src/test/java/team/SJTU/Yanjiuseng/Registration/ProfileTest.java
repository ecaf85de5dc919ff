/*
 * Drives the profile-completion screen for phone 13800000003. Each field's editor is built from
 * the Intent the profile screen started, then filled in and saved, and its result is handed back
 * so the profile screen shows the new value; the back end's stored user record is checked
 * alongside. edit and save work as a pair on the same editor: edit keeps the requesting Intent in
 * the editor's extras, and save takes it out again to route the result. A second test walks a
 * four-level group picker.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditCity;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditLearningGroup;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditLearningGroupList;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditName;
import team.SJTU.Yanjiuseng.Registration.PersonalInfoCompletion.EditWorkingPlace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** completing the profile after registering; each change is stored and shown on return. */
public class ProfileTest extends RegistrationTestBase {
    /**
     * Rebuilt before each test; every editor's result is delivered to this activity.
     */
    private PersonalInfoActivity info;

    @Before
    public void open() throws Exception {
        signIn("13800000003", "123456");
        info = Robolectric.buildActivity(PersonalInfoActivity.class, new Intent().putExtra("tabPage", 1)).setup().get();
    }

    /** Opens the editor a button of the profile starts, for its result. */
    private <T extends Activity> T edit(int button, Class<T> editor) {
        tap(info, button);
        Intent asked = next(info);
        T activity = Robolectric.buildActivity(editor, asked).setup().get();
        // save receives only the editor, so the original request is kept in its extras under
        // "asked"; giveBack needs that exact Intent to match the result to its request.
        activity.getIntent().putExtra("asked", asked);
        return activity;
    }

    private void save(Activity editor, int button) throws Exception {
        tap(editor, button);
        // The result code and data are read only after the editor finishes, so saving must wait
        // first; settleUntil stops after 20 seconds without failing.
        settleUntil(editor::isFinishing);
        giveBack(editor, info, editor.getIntent().getParcelableExtra("asked"));
    }

    @Test
    public void nameCityPlaceAndPictureAreStoredAndShown() throws Exception {
        EditName name = edit(R.id.button_personal_info_name, EditName.class);
        type(name, R.id.name_change_name_ET, "王芳芳");
        save(name, R.id.button_nameChange_save);
        assertEquals("王芳芳", text(info, R.id.tv_personal_info_name));

        EditCity city = edit(R.id.button_personal_info_location, EditCity.class);
        // Rows can be tapped only once the list has an adapter, which may still be null right
        // after setup.
        settleUntil(() -> ((ListView) city.findViewById(R.id.place_lv)).getAdapter() != null);
        tapRow(city, R.id.place_lv, "江苏");
        // Between the province pick and the city pick the second section tab is tapped, and 南京 is
        // then looked up in the same list view.
        tap(city, R.id.section2);
        tapRow(city, R.id.place_lv, "南京");
        save(city, R.id.button_cityChoose_save);
        assertEquals("江苏 南京", text(info, R.id.tv_personal_info_location));

        EditWorkingPlace place = edit(R.id.button_personal_info_office, EditWorkingPlace.class);
        settleUntil(() -> ((ListView) place.findViewById(R.id.place_lv)).getAdapter() != null);
        tapRow(place, R.id.place_lv, "南京大学");
        save(place, R.id.button_workingPlaceChoose_save);
        assertEquals("南京大学", text(info, R.id.tv_personal_info_office));
        // The back end keeps the city alone, 南京, while the screen shows the province with it.
        assertEquals("王芳芳 南京 南京大学", server.user("13800000003").getString("name") + " "
                + server.user("13800000003").getString("city") + " " + server.user("13800000003").getString("workingPlace"));

        File face = new File(context().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(info, R.id.button_personal_info_face);
        // Answers the picture request the tap started with RESULT_OK and the 20x20 PNG's file URI,
        // as a picker would.
        shadowOf(info).receiveResult(next(info), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(face)));
        // The upload is keyed by head/ plus the phone number; a non-empty body shows bytes
        // arrived.
        settleUntil(() -> server.pictures.containsKey("head/13800000003"));
        assertTrue(server.pictures.get("head/13800000003").length > 0);
    }

    @Test
    public void learningGroupIsAddedAndShown() throws Exception {
        tap(info, R.id.button_personal_info_LGroup);
        EditLearningGroup groups = Robolectric.buildActivity(EditLearningGroup.class, next(info)).setup().get();
        settleUntil(() -> !text(groups, R.id.group_tv13).isEmpty());
        // The group already on file is the second space-separated word of this row.
        assertEquals("中国材料研究学会", text(groups, R.id.group_tv13).split(" ")[1]);
        tap(groups, R.id.rl_add_button);
        Intent asked = next(groups);
        EditLearningGroupList list = Robolectric.buildActivity(EditLearningGroupList.class, asked).setup().get();
        settle();
        String[] path = {"全国性学会", "理工类", "信息科学", "中国电子学会"};
        // Level 0 taps no section tab, so slot 0 of the array is never used; level 1 taps section2
        // before picking 理工类, and level 3 taps section4 before 中国电子学会.
        for (int level = 0; level < 4; level++) {
            if (level > 0) {
                tap(list, new int[] {0, R.id.section2, R.id.section3, R.id.section4}[level]);
            }
            tapRow(list, R.id.group_lv, path[level]);
        }
        tap(list, R.id.save_btn);
        settleUntil(list::isFinishing);
        giveBack(list, groups, asked);
        // The new group is appended after the existing one.
        assertEquals("[\"中国材料研究学会\",\"中国电子学会\"]", server.user("13800000003").getJSONArray("associations").toString());
        assertEquals("信息科学 中国电子学会", text(groups, R.id.group_tv23));
    }
}
