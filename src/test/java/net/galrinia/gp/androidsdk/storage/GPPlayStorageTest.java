/*
 * Unit tests of GPPlayStorage's counters, effective setting and item-effect state, run against the
 * singleton that initIns rebuilds. Each test instance gets a fresh storage. The helpers feed it
 * item lists and set GPAvatar's private fields by reflection, and reset restores the avatar,
 * closeEmperor and the storage afterwards. Within a test, values set earlier stay in force for the
 * later assertions.
 */
package net.galrinia.gp.androidsdk.storage;

import static net.galrinia.gp.androidsdk.storage.enums.GPPlayI.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;

import net.galrinia.gp.androidsdk.controller.GPAvatar;
import net.galrinia.gp.androidsdk.controller.GPItem;
import net.galrinia.gp.androidsdk.controller.GPItemState;
import net.galrinia.gp.androidsdk.controller.enums.GPBonus;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCut;
import net.galrinia.gp.androidsdk.controller.enums.GPGeneralEffect;
import net.galrinia.gp.androidsdk.controller.enums.GPItemGenre;

public class GPPlayStorageTest {
	/**
	 * JUnit makes a new instance for each test method, so this initializer rebuilds the singleton
	 * before every test.
	 */
	GPPlayStorage s = fresh();

	static GPPlayStorage fresh() {
		GPPlayStorage.initIns();
		return GPPlayStorage.getIns();
	}

	static GPItem item(int type, String param) {
		return new GPItem(1, "", "", type, 1, "", 1, 0, 0, null, null, 0, param, true, false);
	}

	void using(int... types) {
		ArrayList<GPItem> l = new ArrayList<>();
		for (int t : types) {
			l.add(item(t, "0"));
		}
		s.setUsingItemList(l);
	}

	/**
	 * Writes the private _settingVal and _settingPlus of the GPAvatar singleton; a renamed field
	 * fails the caller with NoSuchFieldException.
	 */
	static void avatar(int val, int plus) throws Exception {
		for (Object[] f : new Object[][] {{"_settingVal", val}, {"_settingPlus", plus}}) {
			Field x = GPAvatar.class.getDeclaredField((String) f[0]);
			x.setAccessible(true);
			x.set(GPAvatar.getIns(), f[1]);
		}
	}

	@After
	public void reset() throws Exception {
		avatar(1, 0);
		GPInfoStorage.closeEmperor = false;
		GPPlayStorage.initIns();
	}

	/** E1: rotations, bonuses, bonus rotations, getDaiBnsRotS and the bet cap of 3. */
	@Test
	public void counts() {
		// One call with true and one with false give both rotation counts 2, but only one
		// bonus-rotation step.
		s.countRotate(true);
		s.countRotate(false);
		assertEquals(Arrays.asList(2, 2, 1, 1), Arrays.asList(s.getInt(DAI_DAY_ROT), s.getInt(USR_PLY_ROT), s.getInt(DAI_BNS_ROT), s.getInt(USR_PLY_BNS_ROT)));
		for (GPBonus b : GPBonus.values()) {
			s.countBonus(b);
		}
		assertEquals(Arrays.asList(2, 1, 1, 2, 1, 1), Arrays.asList(s.getInt(DAI_DAY_BB), s.getInt(DAI_DAY_RB), s.getInt(DAI_DAY_AT),
				s.getInt(USR_PLY_BB), s.getInt(USR_PLY_RB), s.getInt(USR_PLY_AT)));
		s.clearBonusRotate();
		assertEquals(0, s.getInt(DAI_BNS_ROT) + s.getInt(USR_PLY_BNS_ROT));
		s.setInt(DAI_BNS_ROT, 250);
		// 250 is expected to give 2, 102, 202 and 302: 250 / 100 = 2, plus 100 for each step from
		// NONE to ART. 1999 with BIG gives 110, not 119.
		assertEquals(Arrays.asList(2, 102, 202, 302), Arrays.asList(s.getDaiBnsRotS(GPBonus.NONE), s.getDaiBnsRotS(GPBonus.BIG),
				s.getDaiBnsRotS(GPBonus.REG), s.getDaiBnsRotS(GPBonus.ART)));
		s.setInt(DAI_BNS_ROT, 1999);
		assertEquals(110, s.getDaiBnsRotS(GPBonus.BIG));
		// Each call is expected to return how much still fits under the cap of 3: 2, then 1 (2 + 1
		// = 3), then 0.
		assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(s.setSlotBetCnt(2), s.setSlotBetCnt(3), s.setSlotBetCnt(1)));
		assertEquals(3, s.getSlotBetCnt());
		s.clearSlotBetCnt();
		assertEquals(3, s.setSlotBetCnt(3));
	}

	/** E2: effective setting from setting, items 1000-1009, carry-in flag and avatar, and its per-item form. */
	@Test
	public void settingNow() throws Exception {
		s.setInt(SETTING, 2);
		assertEquals(2, s.getSettingNow());
		using(1003);
		assertEquals(2, s.getSettingNow());
		s.setInt(ITEM_SETTING, 5);
		assertEquals(5, s.getSettingNow());
		using(200, 1008);
		assertEquals(5, s.getSettingNow());
		// BRING_FLG 3 raises 5 to 6 while items 200 and 1008 are in use; ITEM_SETTING 5 and
		// BRING_FLG stay set for the lines below.
		s.setInt(BRING_FLG, 3);
		assertEquals(6, s.getSettingNow());
		using();
		s.setInt(BRING_FLG, 4);
		assertEquals(5, s.getSettingNow());
		s.setInt(BRING_FLG, 5);
		assertEquals(6, s.getSettingNow());
		s.setInt(BRING_FLG, 8);
		assertEquals(2, s.getSettingNow());
		GPInfoStorage.closeEmperor = true;
		assertEquals(6, s.getSettingNow());
		// With closeEmperor and BRING_FLG 8 still set, avatar values 3 and 1 give 4 (3 + 1).
		avatar(3, 1);
		assertEquals(4, s.getSettingNow());
		avatar(1, -3);
		s.setInt(BRING_FLG, 0);
		assertEquals(1, s.getSettingNow());
		avatar(1, 0);
		assertEquals(4, s.getSettingNow(item(1007, "0")));
		assertEquals(5, s.getSettingNow(item(1002, "0")));
		s.setInt(ITEM_SETTING, 0);
		assertEquals(2, s.getSettingNow(item(1007, "0")));
	}

	/** E3: item effect states, the set of effects in use and the 1302/1303 parameter. */
	@Test
	public void effects() {
		assertTrue(s.getUsingItemFlagSet().isEmpty());
		s.setBonusCutState(new GPItemState<>(GPBonusCut.ON));
		s.setItemStateEx(GPItemGenre.ITEM_GENRE_1303, new GPItemState<>(GPGeneralEffect.ON));
		s.setItemStateEx(GPItemGenre.SETTING, new GPItemState<>(GPGeneralEffect.ON));
		assertEquals(EnumSet.of(GPItemGenre.BONUS_CUT, GPItemGenre.BONUS_CUT_BRING, GPItemGenre.ITEM_GENRE_1303), s.getUsingItemFlagSet());
		s.setBonusCutState(new GPItemState<>(GPBonusCut.OFF));
		assertEquals(EnumSet.of(GPItemGenre.ITEM_GENRE_1303), s.getUsingItemFlagSet());
		s.setUsingItemList(new ArrayList<>(Arrays.asList(item(1303, "x"), item(1302, "7"), item(1302, "9"))));
		// The first 1302 item's param 7 wins over 9; the non-numeric 1303 param and type 105,
		// which is absent from the list, both give 0.
		assertEquals(Arrays.asList(7, 0, 0), Arrays.asList(s.getItemStateEx(1302), s.getItemStateEx(1303), s.getItemStateEx(105)));
	}
}
