/*
 * Connects the GP controller SDK to the native game engine. As the GL renderer it runs one native
 * step per frame, and as controller listener and responder it turns SDK callbacks into JniFunction
 * setters and answers SDK queries from native flags. Every path reaches the controller, event
 * interface and save data by casting the stored context to fu042001, so the context must be of
 * that class. Each onDrawFrame copies controller totals into native code, runs NativeProcess, then
 * reads native event codes one by one and forwards them as machine events. Random seeds and custom
 * data go from Java to native code on the first frame and after each reel stop.
 */
package app.machine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.galletro.ps.android.control.JniFunction;

import net.galrinia.gp.androidsdk.controller.GPControllerListenerIF;
import net.galrinia.gp.androidsdk.controller.GPControllerResponseIF;
import net.galrinia.gp.androidsdk.controller.GPMorningParam;
import net.galrinia.gp.androidsdk.controller.enums.GPAutoPlay;
import net.galrinia.gp.androidsdk.controller.enums.GPAwakening;
import net.galrinia.gp.androidsdk.controller.enums.GPBonus;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCut;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCutType;
import net.galrinia.gp.androidsdk.controller.enums.GPEmperor;
import net.galrinia.gp.androidsdk.controller.enums.GPReachCut;
import net.galrinia.gp.androidsdk.controller.enums.GPTripleThree;
import net.galrinia.gp.androidsdk.util.LogUtil;
import net.galrinia.gp.fu042001.fu042001;

public class GameRenderer implements GLSurfaceView.Renderer,
        GPControllerListenerIF, GPControllerResponseIF {

    /**
     * Shared by every method and cast to fu042001 on each use, so a context of another class
     * throws ClassCastException at the first such call.
     */
    private Context gameContext;

    /**
     * Delegates to the controller by index. On every bet, onDrawFrame calls it for each index
     * below BREAK_PROB_MAX to copy the whole table into native code.
     */
    public double getProbability(int probID) {
        return ((fu042001)gameContext).getController().getProbability(probID);
    }

    public GameRenderer(Context context) {
        gameContext = context;
    }

    /**
     * Key table for applyCustomData: native slot i maps to customDataKeys[i - 51], so slot 51
     * sends key 1 and slot 97 sends key 47. Its 47 entries exactly cover slots 51 to 97.
     */
    public byte customDataKeys[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47};

    /*
     * ネイティブ側のカスタムデータ(51～97)のうち正の値をコントローラへ送る
     */
    public void applyCustomData() {
        // Raising this bound past 97 would index past the end of customDataKeys and throw
        // ArrayIndexOutOfBoundsException.
        int nLastIndex = 97;
        for (int i = 51; i <= nLastIndex; i++) {
            int nValue = JniFunction.GetGPCustomData(i);
            if (nValue > 0) {
                ((fu042001) gameContext).getController().setCustomData(
                        customDataKeys[i - 51],//キー,
                        nValue);
            }
        }
    }

    /**
     * Sends each generator's seed to native code under its own index, for every index below
     * randCount. With regDefaultRand 1 the generator is first advanced by one nextInt call and its
     * seed is read afterwards. The first frame passes 0, so seeds are read without advancing; each
     * reel stop passes 1.
     */
    public void seedRandoms(int regDefaultRand) {
        for (int i = 0; i < ((fu042001) gameContext).randCount; i++) {
            if (regDefaultRand == 1) {
                ((fu042001) gameContext).getRequestInstance()
                        .getRand(i).nextInt();
            }
            JniFunction.SetGPRandSeed(
                    i,//RandType
                    (int) ((fu042001) gameContext).getRequestInstance()
                            .getRand(i).getSeed()//Seed
            );
        }
    }

    /**
     * After this, any method that dereferences the cast context, including onDrawFrame and most
     * SDK callbacks, throws NullPointerException.
     */
    public void releaseContext() {
        gameContext = null;
    }

    /**
     * Restores the save data before choosing the new-seat flag, because getUserTotalRot is read
     * afterwards. The seat counts as new when clearFlag is true or the total rotation is 0; for
     * example, clearFlag false with 150 rotations sends 0.
     */
    @Override
    public void onGPStartAppData(String saveData, boolean clearFlag) {
        LogUtil.d("DEBUG", "起動時の台固有データを受信 : " + saveData
                + ", 新規着席:" + clearFlag);
        ((fu042001) gameContext).restoreSaveData(saveData);
        if (clearFlag) {
            // 新規着席検知開始
            JniFunction.SetIsNewSeat(1);
        } else {
            if (((fu042001) gameContext).getController()
                    .getUserTotalRot() == 0) {
                JniFunction.SetIsNewSeat(1);
            } else {
                JniFunction.SetIsNewSeat(0);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // When the GL context is lost the whole frame is skipped: no native step runs and no event
        // codes are read until it returns.
        if (SimulatorView.contextLost) {
            return;
        }
        // resetDone limits the initial seed copy to the first drawn frame, and that copy does not
        // advance the generators.
        if (!((fu042001) gameContext).resetDone) {
            seedRandoms(0);
            ((fu042001) gameContext).resetDone = true;
        }
        // ロード完了後の初回処理
        if (((fu042001) gameContext).loadingDone == false && JniFunction.GetNowLoading() == 0) {
            ((fu042001) gameContext).encodeSaveData();//GPSaveDataのエンコード
            ((fu042001) gameContext).getController()
                    .onSimulatorReadied(((fu042001) gameContext).getSaveDataString());
            ((fu042001) gameContext).loadingDone=true;
            // Reached once, after native loading reports 0. The save data was encoded before
            // onSimulatorReadied so the controller received the current string, and the
            // controller's setting is now copied to native code.
            JniFunction.SetGPChangeSetting(((fu042001) gameContext)
                    .getController().getSetting());
        }
        // Totals are copied every frame before NativeProcess, so the native step works with the
        // controller's current medal and rotation counts.
        JniFunction.SetUserTotalBall(((fu042001) gameContext)
                .getController().getTotalMedal());
        JniFunction.SetControllerUserTotalNowRot(((fu042001) gameContext)
                .getController().getUserTotalNowRot());
        // Pause state is sent only once loading has finished; while loading, no pause value is
        // sent.
        if (JniFunction.GetNowLoading() == 0) {
            if (((fu042001) gameContext).isPopupVisible()) {
                JniFunction.SetGameMainPause(1);
            } else {
                JniFunction.SetGameMainPause(0);
            }
        }

        // Runs one native step. The save-data check and the event codes read below come from the
        // results of this step.
        JniFunction.NativeProcess();

        // Re-encodes only when native code flags a newer save entry. This happens before the
        // events below call getSaveDataString.
        if (JniFunction.GetUserNewerSaveEntryFlg() == 1) {
            ((fu042001) gameContext).encodeSaveData();
        }

        JniFunction.SetGPSoundPackFlg(((fu042001) gameContext).getController()
                .getOptionPackState());

        // イベント処理
        // GLView Loop
        do {
            // Reads one code per pass. 0 ends the loop. Negative codes match no branch, so the
            // next code is read. A positive code with no MachineEvent also ends the loop for this
            // frame.
            int nEventId = JniFunction.GetToJavaReturnCode();

            if (nEventId == 0) {
                //0が返ってきた場合、処理対象はなし（空振り）
                break;

            } else if (nEventId > 0) {
                // 処理実行
                MachineEvent me = MachineEvent.fromCode(nEventId);

                // An event matches at most one of the checks below, because each compares distinct
                // codes or disjoint code ranges.
                if (me == null) {
                    break;
                }

                // ベット受付イベント
                if (me == MachineEvent.START_BET) {
                    ((fu042001) gameContext).getEventInterface().onMachineBet(
                            JniFunction.GetUserUchidashi());
                    for (int i = 0; i < BreakProbability
                            .toInt(BreakProbability.BREAK_PROB_MAX);
                            ++i) {
                        JniFunction.SetGPProbability(i, getProbability(i));
                    }
                }

                // 抽籤要求イベント
                // リプレイ適用後イベント
                if (me == MachineEvent.START_REEL_REP) {
                    ((fu042001) gameContext).getEventInterface().onMachineReelStart(true, ((fu042001) gameContext).getSaveDataString());
                } else if (me == MachineEvent.START_REEL_BET) {
                    ((fu042001) gameContext).getEventInterface().onMachineReelStart(false, ((fu042001) gameContext).getSaveDataString());
                }

                //リール停止イベント
                if (me == MachineEvent.STOP_REEL_REP) {
                    // Custom data is sent before onMachineReelStop, and the generators are
                    // advanced and their seeds resent only after it.
                    applyCustomData();
                    ((fu042001) gameContext).getEventInterface().onMachineReelStop(JniFunction.GetUserPayBall(), true, ((fu042001) gameContext).getSaveDataString());
                    seedRandoms(1);
                } else if (me == MachineEvent.STOP_REEL_BET) {
                    applyCustomData();
                    ((fu042001) gameContext).getEventInterface().onMachineReelStop(JniFunction.GetUserPayBall(), false, ((fu042001) gameContext).getSaveDataString());
                    seedRandoms(1);
                }
                //フラグ成立
                if (MachineEvent.START_BB_01.getCode() <= me.getCode()
                        && me.getCode() <= MachineEvent.START_AT.getCode()) {
                    // Codes 72 to 76 are exactly START_BB_01 to START_AT, so the switch sets a
                    // bonus for every event in the range. nBonusOffset tells the variants apart:
                    // START_BB_03 gives 74 - 72 = 2, START_RB gives 3 and START_AT gives 4.
                    GPBonus bonusState = GPBonus.NONE;
                    // START_BB_01からの差分
                    int nBonusOffset = me.getCode()
                            - MachineEvent.START_BB_01.getCode();
                    //各フラグ種別のSTATUS値
                    switch (me) {
                        case START_BB_01:
                        case START_BB_02:
                        case START_BB_03:
                            bonusState = GPBonus.BIG;
                            break;
                        case START_RB:
                            bonusState = GPBonus.REG;
                            break;
                        case START_AT:
                            bonusState = GPBonus.ART;
                            break;
                    }
                    // Both notices below follow this call, and the decision always comes before
                    // the start, with the same bonus state.
                    applyCustomData(); // 内部状態をJava側に送信
                    //ボーナス成立
                    ((fu042001) gameContext).getEventInterface()
                            .onMachineBonusDecision(bonusState,
                                    ((fu042001) gameContext).getSaveDataString());
                    //ボーナス開始
                    ((fu042001) gameContext).getEventInterface()
                            .onMachineBonusStart(bonusState,
                                    ((fu042001) gameContext).getSaveDataString(),
                                    nBonusOffset);
                }

                // ボーナス終了
                if (MachineEvent.END_BB.getCode() <= me.getCode()
                        && me.getCode() <= MachineEvent.END_AT.getCode()) {
                    //各ボーナス本来のSTATUS値
                    GPBonus bonusTrueState = GPBonus.NONE;
                    // Codes 77 to 79 are exactly END_BB to END_AT, so bonusTrueState is never left
                    // NONE here.
                    switch (me) {
                        case END_BB:
                            bonusTrueState = GPBonus.BIG;
                            break;
                        case END_RB:
                            bonusTrueState = GPBonus.REG;
                            break;
                        case END_AT:
                            bonusTrueState = GPBonus.ART;
                            break;
                    }
                    Log.e("onMachineBonusEnd", "bonusStatus=" + bonusTrueState);
                    ((fu042001) gameContext).getEventInterface()
                            .onMachineBonusEnd(bonusTrueState
                                    , ((fu042001) gameContext).getSaveDataString());
                }
                //ボーナスアイテムHIT
                if (me == MachineEvent.MORNING_OFF_1) {
                    ((fu042001) gameContext).getController().onBonusItemHit();
                }
                // The item types 1302 and 1303 passed here are the same ones that onGPItemUsing
                // and isGPItemUnusable handle.
                if (me == MachineEvent.MORNING_OFF_2) {
                    ((fu042001) gameContext).getController()
                            .onItemHit(1302);
                }
                if (me == MachineEvent.MORNING_OFF_3) {
                    ((fu042001) gameContext).getController()
                            .onItemHit(1303);
                }
            }

        } while (true);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Forwards the new surface size to native code on every size change.
        JniFunction.SetResize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Picks the native init value from the static fu042001.running flag: 0 when it is set,
        // otherwise 4. This runs each time the GL surface is created.
        if (fu042001.running) {
            JniFunction.InitApp(0);
        } else {
            JniFunction.InitApp(4);
        }
    }

    @Override
    public void onGPMorning(GPMorningParam morning) {
        LogUtil.d("DEBUG", "モーニング発動" + morning);
        // The first true check wins, so BB takes precedence over RB and AT. The three special
        // bonuses are checked but send nothing to native code.
        if (morning.isBigBonus()) {
            //BB
            JniFunction.SetGPMorning(1);
        } else if (morning.isRegBonus()) {
            //RB
            JniFunction.SetGPMorning(2);
        } else if (morning.isAtBonus()) {
            //AT
            JniFunction.SetGPMorning(3);
        } else if (morning.isSpecialBonus1()) {
        } else if (morning.isSpecialBonus2()) {
        } else if (morning.isSpecialBonus3()) {
        }
    }

    /**
     * 設定の変更時に呼ばれる
     *
     * @param setting 設定値
     */
    @Override
    public void onGPChangeSetting(int setting) {
        LogUtil.d("DEBUG", "設定変化=>" + setting);
        // Forwarded unchanged. The same setter also runs once after loading, with the controller's
        // own setting.
        JniFunction.SetGPChangeSetting(setting);
    }

    /**
     * サウンドの変更時に呼ばれる
     *
     * @param on true:音あり false:なし
     */
    @Override
    public void onGPChangeSound(boolean on) {
        LogUtil.d("DEBUG", "サウンド変化=>" + on);
        if (on) {
            JniFunction.SetGPChangeSound(10);
        } else {
            JniFunction.SetGPChangeSound(0);
        }
    }

    /**
     * SEの変更時に呼ばれる
     *
     * @param on true:音あり false:なし
     */
    @Override
    public void onGPChangeSe(boolean on) {
        LogUtil.d("DEBUG", "SE変化=>" + on);
    }

    /**
     * バイブレーションの変更時に呼ばれる
     *
     * @param on true:ON false:OFF
     */
    @Override
    public void onGPChangeVibration(boolean on) {
        LogUtil.d("DEBUG", "バイブレーション変化=>" + on);
    }

    /**
     * バックライトの変更時に呼ばれる
     *
     * @param on true:ON false:OFF
     */
    @Override
    public void onGPChangeBackLight(boolean on) {
        LogUtil.d("DEBUG", "バックライト変化=>" + on);
    }

    /**
     * ズームの変更時に呼ばれる
     *
     * @param on true:ON false:OFF
     */
    @Override
    public void onGPChangeZoom(boolean on) {
    }

    /**
     * 高速消化の変更時に呼ばれる
     *
     * @param bonusCutType 消化タイプ
     */
    @Override
    public void onGPChangeBonusCutType(GPBonusCutType bonusCutType) {
        LogUtil.d("DEBUG", "高速消化変化=>" + bonusCutType);
        // Types other than OFF, HIGHSPEED and SUPERFAST fall through without a native call.
        if (bonusCutType == GPBonusCutType.OFF) {
            //OFF
            JniFunction.SetGPChangeBonusCutType(1);
        } else if (bonusCutType == GPBonusCutType.HIGHSPEED) {
            //高速
            JniFunction.SetGPChangeBonusCutType(2);
        } else if (bonusCutType == GPBonusCutType.SUPERFAST) {
            //爆速
            JniFunction.SetGPChangeBonusCutType(3);
        }
    }

    /**
     * リール停止順序の変更時に呼ばれる
     *
     * @param reel リール停止順
     */
    @Override
    public void onGPChangeReel(int reel) {
        LogUtil.d("DEBUG", "リール停止順変化=>" + reel);
        JniFunction.SetGPChangeReel(reel);
    }

    /**
     * メダル購入時に呼ばれる
     *
     * @param result true:ON false:OFF
     */
    @Override
    public void onGPBuyMedal(boolean result) {
        LogUtil.d("DEBUG", "メダル購入" + result);
    }

    /**
     * ボーナス終了状態の変更時に呼ばれる
     *
     * @return セーブデータの保存用文字列
     */
    @Override
    public String onGPChangeBonusEndState() {
        LogUtil.d("DEBUG", "ボーナス終了状態変更");
        // Returns the most recently encoded save string; nothing is re-encoded here.
        return ((fu042001)gameContext).getSaveDataString();
    }

    /**
     * オートプレイ開始時に呼ばれる
     *
     * @param autoPlay オートプレイの種類
     */
    @Override
    public void onGPBeginAutoPlay(GPAutoPlay autoPlay) {
        LogUtil.d("DEBUG", "オートプレイ開始" + autoPlay);
        // NORMAL, NONSTOP and MASTER map to 1, 2 and 3, and other kinds make no native call.
        // onGPEndAutoPlay sends 0.
        if (autoPlay == GPAutoPlay.NORMAL) {
            JniFunction.SetGPAutoPlay(1);
        } else if (autoPlay == GPAutoPlay.NONSTOP) {
            JniFunction.SetGPAutoPlay(2);
        } else if (autoPlay == GPAutoPlay.MASTER) {
            JniFunction.SetGPAutoPlay(3);
        }
    }

    /**
     * オートプレイ終了時に呼ばれる
     */
    @Override
    public void onGPEndAutoPlay() {
        LogUtil.d("DEBUG", "オートプレイ終了");
        JniFunction.SetGPAutoPlay(0);
    }

    /**
     * ボーナスカット開始時に呼ばれる
     *
     * @param bonusCut ボーナスカットのタイプ
     */
    @Override
    public void onGPBeginBonusCut(GPBonusCut bonusCut) {
        LogUtil.d("DEBUG", "ボーナスカット開始" + bonusCut);
        // ON and BONUS both send 1; any other type makes no native call.
        if (bonusCut == GPBonusCut.ON) {
            JniFunction.SetGPBonusCut(1);////1:OFF→ON 0:ON→OFF
        } else if (bonusCut == GPBonusCut.BONUS) {
            JniFunction.SetGPBonusCut(1);////1:OFF→ON 0:ON→OFF
        }
    }

    /**
     * ボーナスカット終了時に呼ばれる
     */
    @Override
    public void onGPEndBonusCut() {
        LogUtil.d("DEBUG", "ボーナスカット終了");
        JniFunction.SetGPBonusCut(0);////1:OFF→ON 0:ON→OFF
    }

    /**
     * リーチカット開始時に呼ばれる
     *
     * @param reachCut リーチカットのタイプ
     */
    @Override
    public void onGPBeginReachCut(GPReachCut reachCut) {
        LogUtil.d("DEBUG", "リーチカット開始" + reachCut);
    }

    /**
     * リーチカット終了時に呼ばれる
     */
    @Override
    public void onGPEndReachCut() {
        LogUtil.d("DEBUG", "リーチカット終了");
    }

    /**
     * 覚醒破壊開始時に呼ばれる
     *
     * @param awakening 破壊のタイプ
     */
    @Override
    public void onGPBeginAwakening(GPAwakening awakening) {
        LogUtil.d("DEBUG", "覚醒破壊開始" + awakening);
        // The awakening type is only logged: native code gets 1 for any type and 0 from
        // onGPEndAwakening. Triple three and emperor follow the same pattern.
        JniFunction.SetGPAwakening(1);
    }

    /**
     * 覚醒破壊終了時に呼ばれる
     */
    @Override
    public void onGPEndAwakening() {
        LogUtil.d("DEBUG", "覚醒破壊終了");
        JniFunction.SetGPAwakening(0);
    }

    /**
     * トリプルスリー開始時に呼ばれる
     *
     * @param tripleThree トリプルスリーのタイプ
     */
    @Override
    public void onGPBeginTripleThree(GPTripleThree tripleThree) {
        LogUtil.d("DEBUG", "トリプルスリー開始" + tripleThree);
        JniFunction.SetGPTripleThree(1);
    }

    /**
     * トリプルスリー終了時に呼ばれる
     */
    @Override
    public void onGPEndTripleThree() {
        LogUtil.d("DEBUG", "トリプルスリー終了");
        JniFunction.SetGPTripleThree(0);
    }

    /**
     * エンペラータイム開始時に呼ばれる
     *
     * @param emperor エンペラータイムのタイプ
     */
    @Override
    public void onGPBeginEmperor(GPEmperor emperor) {
        LogUtil.d("DEBUG", "エンペラータイム開始" + emperor);
        JniFunction.SetGPEmperor(1);
    }

    /**
     * エンペラータイム終了時に呼ばれる
     */
    @Override
    public void onGPEndEmperor() {
        LogUtil.d("DEBUG", "エンペラータイム終了");
        JniFunction.SetGPEmperor(0);
    }

    /**
     * Applicationが終了した時に呼ばれる
     */
    @Override
    public void onGPEndApplication() {
        LogUtil.d("DEBUG", "アプリ終了");
        JniFunction.onGPEndApplication();
    }

    @Override
    public void onGPItemUsing(int itemType, int itemNumber) {
        LogUtil.d("DEBUG", "アイテム発動 タイプ:" + itemType
                + " 番号:" + itemNumber);

        // Only item types 1302 and 1303 reach native code, each with its item number; other types
        // are only logged.
        if (itemType == 1302) {
            JniFunction.SetGPMorning2(itemNumber);
        }
        if (itemType == 1303) {
            JniFunction.SetGPMorning3(itemNumber);

        }

    }

    /**
     * ボーナスアイテムのフラグがあるか判定
     */
    @Override
    public boolean isGPBonusItemFlag() {
        // Checks the three TYPE_1300 slots in order and returns at the first that gives 1; any
        // other return value counts as no flag.
        if (JniFunction.isGPBonusItemFlag(BreakProbability.toInt(
                BreakProbability.TYPE_1300_01)) == 1) {
            return true;
        } else if (JniFunction.isGPBonusItemFlag(BreakProbability.toInt(
                BreakProbability.TYPE_1300_02)) == 1) {
            return true;
        } else if (JniFunction.isGPBonusItemFlag(BreakProbability.toInt(
                BreakProbability.TYPE_1300_03)) == 1) {
            return true;
        }
        return false;
    }

    /**
     * ボーナスフラグを取得
     */
    @Override
    public GPBonus getGPBonusState() {
        GPBonus bonusState = GPBonus.NONE;
        //各フラグ種別のSTATUS値
        switch (JniFunction.isGPBonusState()) {
            // Native values 1, 2 and 3 map to BIG, REG and ART; anything else, including 0, yields
            // NONE.
            case 1:
                bonusState = GPBonus.BIG;
                break;
            case 2:
                bonusState = GPBonus.REG;
                break;
            case 3:
                bonusState = GPBonus.ART;
                break;
        }
        return bonusState;
    }

    /**
     * 抽籤済みか否か
     */
    @Override
    public boolean isGPBonusDecision() {
        // Only a native result of exactly 1 counts as decided.
        if (JniFunction.isGPBonusWinning() == 1) {
            return true;
        }
        return false;
    }

    /**
     * 使用不可ボーナスか判定
     */
    @Override
    public boolean isGPBonusUnusable(int bonusType) {
        // Bonus types 4, 5 and 6 are reported unusable; every other value is usable.
        return bonusType == 4 || bonusType == 5 || bonusType == 6;
    }

    @Override
    public boolean isQuickMove() {
        // ボーナス動作中はクイックムーブ
        return ((fu042001) gameContext).getController().getBonusState() != GPBonus.NONE;
    }

    @Override
    public boolean isGPPlaying() {
        return JniFunction.isGPPlaying() == 1;
    }

    @Override
    public boolean isGPReelMove() {
        return JniFunction.isGPReelMove() == 1;
    }

    @Override
    public boolean isGPItemUnusable(int itemType, int effectNumber) {
        // effectNumber counts from 1: item 1302 with effectNumber 3 checks slot TYPE_1302_01 + 2.
        // An item is unusable only when its slot returns exactly 0, and types other than 1302 and
        // 1303 are never unusable.
        boolean isUnusable = false;
        //アイテム1302/1303で抽選状況の番号が0なら使用不可
        if (itemType == 1302 &&
                JniFunction.isGPBonusItemFlag(BreakProbability.toInt(BreakProbability.TYPE_1302_01)
                        + (effectNumber - 1)) == 0) {
            isUnusable = true;
        }
        if (itemType == 1303 &&
                JniFunction.isGPBonusItemFlag(BreakProbability.toInt(BreakProbability.TYPE_1303_01)
                        + (effectNumber - 1)) == 0) {
            isUnusable = true;
        }
        return isUnusable;
    }
}
