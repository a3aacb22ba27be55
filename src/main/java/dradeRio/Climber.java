/*
 * Drives a climbing player built from a body sprite, two hand sprites, a hip sprite (arse) and two
 * cupule markers, in two modes kept in state: 0 on ground, 1 in air or hanging. groundControl
 * walks, charges and jumps; flyControl catches tiles or sprites per hand, swings the body around a
 * gripping hand, steers flight and returns holdControl's result. Each caught object sets a
 * per-hand bit in holdFlags plus leftHold or rightHold, which holdControl acts on each frame and
 * handPropertyRelease clears. Body and hands stay linked through angle and handDistance, solved
 * one way by handToGetBodyPos and the other by bodyToGetHandPos.
 */
package dradeRio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.TileMath;

/**
 * The body is this sprite itself; the hands, arse and cupules are separate CSSprite objects owned
 * by it and drawn by render in a fixed back-to-front order.
 */
public final class Climber extends CSSprite {

    /**
     * groundControl switches this to 1 whenever it starts a jump or walks off an edge; flyControl
     * puts it back to 0 when a move reports bit 2. touchBoss and climberFlash read it to choose
     * between ground and air handling.
     */
    public byte state = 0;   //0，地或壁(不含右翼) 1，空中
    public CSSprite leftHand;
    public CSSprite rightHand;
    public CSSprite arse;    //屁股
    private CSSprite leftCupule;
    private CSSprite rightCupule;
    /**
     * handPropertyRelease clears the flag bits but leaves this reference in place, so it is only
     * read behind an isHoldProperty check or a StoneHeld flag.
     */
    public CSSprite leftHold = null;    //左手握有东西时，存有指向该sprite的引用
    public CSSprite rightHold = null;    //右手握有东西时，存有指向该sprite的引用
    /**
     * Grows counter-clockwise in steps that wrap at 32 * 360 = 11520 (leftRevolving,
     * rightRevolving, optimizeDegree). Jumps use 2880 straight, 1440 for the right side and 4320
     * for the left.
     */
    public int angle = 2880;  //面对方向,逆时针
    /**
     * Starts at 25 << 5 = 800 and is reset to that after every full release; handToGetBodyPos
     * recomputes it from the hands and drops both grips once it exceeds 35 << 5 = 1120.
     */
    private int handDistance = 25 << 5;    //攀岩时双手的距离（像素）
    /**
     * Copied from scaleX after every mirror flip, so it records which way the sprite was last
     * flipped; changeToGround flips back when it is -1, and landing sets it to -1 when moving left
     * while unflipped.
     */
    private int facing;
    /**
     * Bit set of held object kinds, one bit per hand for each kind. Left uses 1, 4, 32, 128, 512,
     * 2048, 8192, 32768, 262144 and 1048576; right uses 2, 8, 64, 256, 1024, 4096, 16384, 65536,
     * 524288 and 2097152. Bits 16 and 131072 are shared and mark that both hands hold a revolving
     * object.
     */
    public int holdFlags = 0;
    /**
     * hangTimer counts charge frames: at 10 the two effect sprites are created, above 9 they are
     * animated, above 15 extended is set and a release launches. A negative value (-1, or -6 on
     * the ground) keeps a full charge alive after the charging keys change.
     */
    private int hangTimer = 0,
            idleTimer = 0,
            flyTimer = 0;
    /**
     * climberFlash decrements it each frame and hides the sprite when the count mod 3 is 1; injury
     * sets 30, which gives ten hidden frames out of thirty.
     */
    public int flashCount = 0;
    public boolean pending = false;
    /**
     * True on the ground from the frame both directions are pressed until the short countdown
     * after one of them is let go ends.
     */
    private boolean swinging = false;
    /**
     * launched, attacking and flyTimer are set together for a fast throw and cleared together when
     * anything is hit or caught; leftGrabbing and rightGrabbing mean a hand is anchored,
     * leftStoneHeld and rightStoneHeld mean it carries a stone.
     */
    public boolean extended = false,  //身体伸展bool
            launched = false,         //以投掷状态飞行的bool
            attacking = false,
            flashing = false,
            leftGrabbing = false,
            rightGrabbing = false,
            leftStoneHeld = false,
            rightStoneHeld = false;
    /**
     * Offsets from the body position to each hand, written by bodyToGetHandPos and added by
     * flyHandPos, so free-flying hands keep their pose relative to the body.
     */
    private int leftHandDx,
            leftHandDy,
            rightHandDx,
            rightHandDy;
    /**
     * The two charge effect sprites, created when hangTimer reaches 10 and taken from the end of
     * list 7; every path that ends a charge removes them and sets both to null.
     */
    private CSSprite leftFx,
            rightFx;
    /**
     * Trail sprites shown while launched; a new one takes the first free slot, and when all five
     * are taken it goes into slot 4. A slot is freed when its animation finishes or on
     * changeToGround.
     */
    private CSSprite[] effects = new CSSprite[5];
    //data
    private short[][] handOffsets = {{64, 128},   //1
        {32, 160},    //2
        {32, 128},    //3
        {-32, 128},   //4
        {-32, 160},   //5
        {-64, 128}    //6
    };
//贴图--实例导入构造函数

    public Climber() {
    }

    /**
     * Copies body sprite spriteIndex, clones the hand template twice and the arse template, clones
     * template 29 twice as hidden cupules, then adds itself to sprite list listNumber; list 4 also
     * gets cupules with flagsLow 5.
     */
    public Climber(CSACTWorld acw, int spriteIndex, int handIndex, int arseIndex, int listNumber) {
        CSACTWorld.sprites[spriteIndex].copyTo(this);
        scaleX = 1;
        facing = 1;
        rightHand = CSACTWorld.sprites[handIndex].clone();
        leftHand = CSACTWorld.sprites[handIndex].clone();
        // Both hands come from one image; mirroring the left one makes it the counterpart of the
        // right.
        leftHand.transFlip(Sprite.TRANS_MIRROR);
        arse = CSACTWorld.sprites[arseIndex].clone();
        leftCupule = CSACTWorld.sprites[29].clone();
        rightCupule = CSACTWorld.sprites[29].clone();
        if (listNumber == 4) {
            leftCupule.flagsLow = 5;
            rightCupule.flagsLow = 5;
        }
        leftCupule.visible = false;
        rightCupule.visible = false;
        acw.addSprite(listNumber, this);
    }

    /**
     * Landing from flight: converts the draw position back into the position scale, unflips when
     * facing is -1 and starts animation 7, which groundControl plays to its end before normal
     * input resumes. All five trail slots are removed and cleared.
     */
    public final void changeToGround(CSACTWorld acw) {
        changeToGround(drawX, drawY);
        if (facing == -1) {
            transFlip(Sprite.TRANS_MIRROR);
            facing = scaleX;
        }
        setCurrentFrame(7, 0);
        //clean the fly effects
        for (int i = 0; i < 5; i++) {
            acw.removeSprite(7, effects[i]);
            effects[i] = null;
        }
    }

    public final void changeToGround(int x, int y) {
        // x and y are pixels, shifted left by 5 into the scale setPos uses; limbs are hidden
        // because only the body is drawn standing.
        setPos((x << 5), (y << 5));
        idleTimer = 0;
        changeHandVisible(false);
        setCurrentFrame(1, 0);
    }

    /**
     * Enters flight. A mirrored sprite is flipped back first, so flight always starts unflipped.
     */
    public final void changeToFly(CSACTWorld acw) {
        //face
        if (scaleX == -1) {
            transFlip(Sprite.TRANS_MIRROR);
            facing = scaleX;
        }
        setCurrentAnimate(0);
        // moveSprite is given the current speed and then speedX and speedY are restored, so the
        // velocity set before this call stays in force whatever the move leaves in them.
        int tempSpeedX = speedX,
                tempSpeedY = speedY;
        acw.moveSprite(this, 6, false);
        speedX = tempSpeedX;
        speedY = tempSpeedY;
        tryMovSide(acw);
        // While flyTimer is above 2 it only counts down; otherwise 16 is added to speedY as
        // gravity for this frame.
        if (flyTimer > 2) {
            flyTimer--;
        } else {
            speedY += 16;
        }
        // Resets the arse swing and places it 3 units along angle + 5760, half of the 11520 turn,
        // so it sits opposite the facing direction; intData keeps this frame's body position for
        // arseInertiaAmend.
        arse.byteData[0] = 0;
        arse.setPos(posX + TileMath.cos(5760 + angle) * 3, posY - TileMath.sin(5760 + angle) * 3);
        changeHandVisible(true);
        arse.intData[0] = posX;
        arse.intData[1] = posY;
    }
//利用键盘操作作出反应,注意设置相应的状态

    public final void groundControl(CSACTWorld acw, boolean left, boolean right, boolean buttonLeft, boolean buttonRight) {
        //flash
        if (flashing) {
            climberFlash();
        }
        // Animation 7 is the landing set by changeToGround. While it runs the climber slides with
        // input; when nextFrame reports its end, a contact in test 1 stops the body, otherwise it
        // bounces with speedY -64 into state 1.
        if (animIndex == 7) {
            if (nextFrame()) {
                setCurrentFrame(1, 1);
                //检查是否可以弹起
                if (acw.checkTileContact(this, 1, 1, true) || acw.checkSpriteContacts(this, 1, acw.spriteLists[6], 0, true)) {
                    speedX = 0;
                    speedY = 0;
                    return;
                } else {
                    angle = 2880;
                    if (scaleX == -1) {
                        transFlip(Sprite.TRANS_MIRROR);
                        facing = scaleX;
                    }
                    speedY = -64;
                    state = 1;
                    return;
                }
            } else {
                acw.moveSprite(this, 6, false);
                tryMovSide(acw);
                //“冲刺”或脚弹
                if ((left || right || buttonLeft || buttonRight) && (left || buttonLeft) && (!(right || buttonRight))) {
                    if (speedX > -96) {
                        if (speedX >= -88) {
                            speedX -= 8;
                        } else {
                            speedX = -96;
                        }
                    }
                } else if ((left || right || buttonLeft || buttonRight) && (right || buttonRight) && (!(left || buttonLeft))) {
                    if (speedX < 96) {
                        if (speedX <= 88) {
                            speedX += 8;
                        } else {
                            speedX = 96;
                        }
                    }
                }
                return;
            }
        }
        // Holding both directions charges in place: a leftover negative value is first reset to 0,
        // then the timer counts up each frame.
        if ((left || buttonLeft) && (right || buttonRight)) {
            //抓着东西
            swinging = true;
            speedX = 0;
            if (hangTimer < 0) {
                hangTimer = 0;
            }
            hangTimer++;
            if (hangTimer > 15) {
                extended = true;  //控制生命特效的播放
            }
            //特效
            if (hangTimer > 9) {
                if (hangTimer == 10) {
                    acw.addSprite(7, CSACTWorld.sprites[24].clone());
                    // addSprite puts the clone at the end of list 7, so the last entry is taken as
                    // the new effect.
                    leftFx = acw.spriteLists[7][acw.spriteLists[7].length - 1];
                    acw.addSprite(7, CSACTWorld.sprites[24].clone());
                    rightFx = acw.spriteLists[7][acw.spriteLists[7].length - 1];
                }
                // 160 is 5 << 5, so the effects sit 5 pixels to each side of the body and 8 pixels
                // below it.
                leftFx.setPos(posX - 160, posY + (8 << 5));
                rightFx.setPos(posX + 160, posY + (8 << 5));
                // Before full charge the effects play their default animation; afterwards they
                // switch to animation 1 and cycle frames 4 to 9.
                if (extended == true) {
                    leftFx.setCurrentAnimate(1);
                    rightFx.setCurrentAnimate(1);
                    leftFx.nextCycFrame(4, 9);
                    rightFx.nextCycFrame(4, 9);
                } else {
                    leftFx.nextCycFrame();
                    rightFx.nextCycFrame();
                }
            }
            setCurrentAnimate(1);
            // Keeps the body on the last frames of animation 1 while charging; an earlier frame is
            // moved to length - 3 before nextFrame runs.
            if (frameIndex < frames[1].length - 2) {
                setCurrentFrame(1, frames[1].length - 3);
            }
            nextFrame();
            state = 0;
            return;
        } else {
            //结束生命特效
            if (leftFx != null) {
                acw.removeSprite(7, leftFx);
                acw.removeSprite(7, rightFx);
                leftFx = null;
                rightFx = null;
            }
            // One direction is still held after a charge. Worked trace: a short charge of 5
            // becomes -1, then 0 this frame and 1 next frame, which ends swinging; a charge of 20
            // becomes -6, then -5, then -4, which ends it.
            if (right || buttonRight || left || buttonLeft) {
                if (swinging) {
                    if (hangTimer > 0) {
                        hangTimer = (hangTimer > 15) ? -6 : -1;
                    }
                    hangTimer++;
                    if (hangTimer == 1 || hangTimer == -4) {
                        swinging = false;
                        hangTimer = 0;
                        extended = false;
                    }
                }
                if (swinging == false) {
                    //set current facing
                    if (((right || buttonRight) && scaleX != 1) || ((left || buttonLeft) && scaleX != -1)) {
                        transFlip(Sprite.TRANS_MIRROR);
                        facing = scaleX;
                    }
                    setCurrentAnimate(1);
                    speedX = (right || buttonRight) ? 96 : -96;
                    //限制运动区域在游戏窗口内
                    int tempHit = acw.moveSprite(this, 6, false);
                    if ((tempHit & 256) != 0 && acw.lastHitSprite.flags == 3) {
                        acw.lastHitSprite.setCurrentFrame(acw.lastHitSprite.animIndex, 1);
                        speedX = (right || buttonRight) ? -192 : 192;
                        acw.moveSprite(this, 6, false);
                        speedX = 0;
                    }
                    tryMovSide(acw);
                    speedX = 0;
                    nextCycFrame(1, frames[animIndex].length - 3);
                    idleTimer = 0;
                    // When test 1 finds neither tile nor sprite, the climber has walked off an
                    // edge: it jumps at 192 toward 1440 on the right or 4320 on the left and
                    // enters state 1.
                    if (!acw.checkTileContact(this, 1, 1, true) && !acw.checkSpriteContacts(this, 1, acw.spriteLists[6], 0, true)) {
                        angle = (right || buttonRight) ? 1440 : 4320;
                        if (!(right || buttonRight)) {
                            transFlip(Sprite.TRANS_MIRROR);
                            facing = scaleX;
                        }
                        jumpDegreeToSpeed(192, angle);
                        state = 1;
                        return;
                    }
                }
            } else {
                // Both keys let go after a charge. A full or kept charge launches at 256 straight
                // up with flyTimer 7; a short one hops with speedY -192.
                if (swinging) {
                    swinging = false;
                    angle = 2880;
                    if (hangTimer > 15 || hangTimer < 0) {
                        //“冲刺”或脚弹
                        jumpDegreeToSpeed(4 << 6, angle);
                        launched = true;
                        extended = false;
                        flashCount = 1;
                        climberFlash();
                        attacking = true;
                        flyTimer = 7;
                    } else {
                        speedY = -96 << 1;
                        speedX = 0;
                    }
                    hangTimer = 0;
                    state = 1;
                    return;
                }
                // No input: if test 2 finds nothing, animation 3 cycles; otherwise if test 3 finds
                // nothing the body turns around; only with both contacts does idle timing run.
                if (!acw.checkTileContact(this, 2, 1, true) && !acw.checkSpriteContacts(this, 2, acw.spriteLists[6], 0, true)) {
                    setCurrentAnimate(3);
                    nextCycFrame();
                    return;
                } else if (!acw.checkTileContact(this, 3, 1, true) && !acw.checkSpriteContacts(this, 3, acw.spriteLists[6], 0, true)) {
                    transFlip(Sprite.TRANS_MIRROR);
                    facing = scaleX;
                    return;
                }
                speedX = 0;
                // Frame 1 of animation 1 is shown for the first 15 idle frames and frame 0 after.
                // Past 100 animation 2 cycles; at 145 the timer drops to 15, so it restarts after
                // another 86 frames.
                idleTimer++;
                if (idleTimer > 100) {
                    setCurrentAnimate(2);
                    nextCycFrame();
                    if (idleTimer > 144) {
                        idleTimer = 15;
                        return;
                    }
                } else {
                    setCurrentFrame(1, idleTimer > 15 ? 0 : 1);
                }
            }
        }
    }

    /**
     * Air and climbing input for one frame. Only left and right start new grabs. The return value
     * comes from holdControl: -1, or the spare of a held object whose action fired.
     */
    public final int flyControl(CSACTWorld acw, boolean left, boolean right, boolean buttonLeft, boolean buttonRight) {
        //flash
        if (flashing) {
            climberFlash();
        }
        // Only left and right start grabs; a hand grabs a tile when its key is down and its zone 0
        // touches tiles in test 2. Flags set here stay set until a release clears them.
        if (left || right) {
            //攀、抛状态，左手
            boolean tempGrabLeft = left && acw.checkTileContact(leftHand, 0, 2, true);
            boolean tempGrabRight = right && acw.checkTileContact(rightHand, 0, 2, true);

            if (tempGrabLeft && tempGrabRight) {
                leftGrabbing = true;
                rightGrabbing = true;
            } else if (tempGrabRight) {
                rightGrabbing = true;
            } else if (tempGrabLeft) {
                leftGrabbing = true;
            }
            // A pressed hand that did not take a tile tries sprites: flying stones in list
            // flagsHigh - 2, then every object in list 0 by its flags, then list 1.
            if ((!leftGrabbing && left) || (!rightGrabbing && right)) {
                for (int i = 0; i < acw.spriteLists[flagsHigh - 2].length; i++) {
                    stoneFly(acw, acw.spriteLists[flagsHigh - 2][i], left, right);
                }
                for (int i = 0; i < acw.spriteLists[0].length; i++) {
                    CSSprite tempSpr = acw.spriteLists[0][i];
                    switch (tempSpr.flags) {
                        case 0:
                            spriteMapScroll(acw, tempSpr, left, right);
                            break;
                        case 4:
                            movRevolving(acw, tempSpr, left, right);
                            break;
                        case 1:
                        case 3:
                            spriteMapMov(acw, tempSpr, left, right);
                            break;
                        case 2:
                        case 6:
                            stoneSeed(acw, tempSpr, left, right);
                            break;
                        case 5:
                            spannerAndMov(acw, tempSpr, left, right);
                            break;
                    }
                }
                for (int i = 0; i < acw.spriteLists[1].length; i++) {
                    CSSprite tempSpr = acw.spriteLists[1][i];
                    // List 1 stops early once every pressed hand is grabbing or holding a stone;
                    // list 0 is always scanned in full.
                    if ((leftGrabbing || leftStoneHeld || !left) && (rightGrabbing || rightStoneHeld || !right)) {
                        break;
                    }
                    switch (tempSpr.flags) {
                        case 0:
                            switchLever(acw, tempSpr, left, right);
                            break;
                        case 1:
                            revolving(acw, tempSpr, left, right);
                            break;
                        case 3:
                            spriteMapFlash(acw, tempSpr, left, right);
                            break;
                        case 2:
                            spannerAndMov(acw, tempSpr, left, right);
                            break;
                    }
                }
            }
            //修正手的图片坐标
            if (tempGrabLeft) {
				touchMapAmend(leftHand, acw);
            }
            if (tempGrabRight) {
				touchMapAmend(rightHand, acw);
            }
            boolean tempLeftHandMov = (leftHand.intData[0] != 0 || leftHand.intData[1] != 0),
                    tempRightHandMov = (rightHand.intData[0] != 0 || rightHand.intData[1] != 0);
            if (tempLeftHandMov && tempRightHandMov) {
                leftHand.setPos(leftHand.posX + (leftHand.intData[0] << 5), leftHand.posY + (leftHand.intData[1] << 5));
                rightHand.setPos(rightHand.posX + (rightHand.intData[0] << 5), rightHand.posY + (rightHand.intData[1] << 5));
                handToGetBodyPos();
                leftHand.intData[0] = 0;
                leftHand.intData[1] = 0;
                rightHand.intData[0] = 0;
                rightHand.intData[1] = 0;
            } else if (tempLeftHandMov) {
                leftHand.setPos(leftHand.posX + (leftHand.intData[0] << 5), leftHand.posY + (leftHand.intData[1] << 5));
                // With only the left hand corrected, the body pivots around it, unless the right
                // hand grips with its button held; then both hands stay put and the body is solved
                // from them.
                if (rightGrabbing && buttonRight) {
                    handToGetBodyPos();
                } else {
                    leftToGetOtherPos(acw);
                }
                leftHand.intData[0] = 0;
                leftHand.intData[1] = 0;
            } else if (tempRightHandMov) {
                rightHand.setPos(rightHand.posX + (rightHand.intData[0] << 5), rightHand.posY + (rightHand.intData[1] << 5));
                if (leftGrabbing && buttonLeft) {
                    handToGetBodyPos();
                } else {
                    rightToGetOtherPos(acw);
                }
                rightHand.intData[0] = 0;
                rightHand.intData[1] = 0;
            }
            // A launch ends the moment either hand catches anything.
            if (launched && (leftGrabbing || leftStoneHeld || rightGrabbing || rightStoneHeld)) {
                speedX = 0;
                speedY = 0;
                launched = false;
                attacking = false;
                flyTimer = 0;
            }
        }
        // Stone release: with stones in both hands, a right input without left drops the left
        // stone; any left input without right drops the right one; no input drops both.
        // handPropertyRelease throws the dropped stone.
        if (leftStoneHeld && rightStoneHeld) {
            if ((left || buttonLeft) || (right || buttonRight)) {
                if (right || buttonRight) {
                    if (!(left || buttonLeft)) {
                        leftStoneHeld = false;
                        handPropertyRelease(true, false);
                    }
                } else {
                    rightStoneHeld = false;
                    handPropertyRelease(false, true);
                }
            } else {
                leftStoneHeld = false;
                rightStoneHeld = false;
                handPropertyRelease(true, true);
            }
        } else if (leftStoneHeld) {
            if (!(left || buttonLeft)) {
                leftStoneHeld = false;
                handPropertyRelease(true, false);
            }
        } else if (rightStoneHeld) {
            if (!(right || buttonRight)) {
                rightStoneHeld = false;
                handPropertyRelease(false, true);
            }
        }
        // With no grip, direction input steers by 8 per frame up to 96, unless both directions are
        // held with no stone; a hand carrying a stone cannot steer its way.
        if (!leftGrabbing && !rightGrabbing) {
            if (!((left || buttonLeft) && (right || buttonRight)) || leftStoneHeld || rightStoneHeld) {
                //“冲刺”或扭动方向键
                if ((right || buttonRight) && !rightStoneHeld) {
                    if (speedX < 96) {
                        speedX = (speedX <= 88) ? speedX + 8 : 96;
                    }
                } else if ((left || buttonLeft) && !leftStoneHeld) {
                    if (speedX > -96) {
                        speedX = (speedX >= -88) ? speedX - 8 : -96;
                    }
                }
            }
        } else {
            // Both hands gripping. Holding one side keeps that hand and swings on it; if the swing
            // hits something the remaining grip is let go too. Holding neither side jumps at 48
            // after a short charge or launches at 256 after a full or kept one.
            if (leftGrabbing && rightGrabbing) {
                if (!((left || buttonLeft) && (right || buttonRight)) || leftStoneHeld || rightStoneHeld) {
                    if ((right || buttonRight) && !rightStoneHeld) {
                        leftGrabbing = false;
                        handPropertyRelease(true, false);
                        hangTimer = hangTimer > 15 ? -1 : 0;
                        handDistance = 25 << 5;
                        if (rightRevolving(acw) != 0) {
                            rightGrabbing = false;
                            handPropertyRelease(false, true);
                        }
                    } else if ((left || buttonLeft) && !leftStoneHeld) {
                        rightGrabbing = false;
                        handPropertyRelease(false, true);
                        hangTimer = hangTimer > 15 ? -1 : 0;
                        handDistance = 25 << 5;
                        if (leftRevolving(acw) != 0) {
                            leftGrabbing = false;
                            handPropertyRelease(true, false);
                        }
                    } else {
                        if ((hangTimer <= 15 && hangTimer >= 0)) {
                            jumpDegreeToSpeed(6 << 3, angle);
                        } else {
                            jumpDegreeToSpeed(4 << 6, angle);
                            launched = true;
                            extended = false;
                            flashCount = 1;
                            climberFlash();
                            attacking = true;
                            flyTimer = 7;
                        }
                        handDistance = 25 << 5;
                        bodyToGetHandPos();
                        leftGrabbing = false;
                        rightGrabbing = false;
                        handPropertyRelease(true, true);
                        hangTimer = 0;
                    }
                } else {
                    // Both sides held with both hands gripping charges; extended only drives the
                    // effect animation.
                    hangTimer++;
                    if (hangTimer > 15) {
                        extended = true;  //just for add a little life effects
                    }
                }
            } else if (leftGrabbing) {
                // Holding the left key swings the body counter-clockwise around the left hand by
                // 360 per frame. Any nonzero result from the swing opens the left hand.
                if ((left || buttonLeft) && !leftStoneHeld) {
                    int tempHit = 0;
                    if ((tempHit = leftRevolving(acw)) != 0) {
						// Striking a flags 3 sprite gives that sprite frame 1 and throws the
						// climber at 256 along the direction from the centre of that sprite's zone
						// 0 to the body; held stones drop with speedY -128.
						if ((tempHit & 256)!= 0 && acw.lastHitSprite.flags == 3) {
                            acw.lastHitSprite.setCurrentFrame(acw.lastHitSprite.animIndex, 1);
                            jumpDegreeToSpeed(4 << 6, TileMath.angleOf(acw.lastHitSprite.posY - posY, posX - acw.lastHitSprite.posX - ((acw.lastHitSprite.currentGroup.getLeft(0) + (acw.lastHitSprite.currentGroup.getWidth(0) >> 1)) << 5)));
                            stoneLostSetSpeed(speedX, -128);
                        }
                        leftGrabbing = false;
                        handPropertyRelease(true, false);
                        hangTimer = 0;
                        extended = false;
                    }
                    // The right button charges while swinging on the left hand. When it is let go,
                    // a full charge is kept as -1 and a short one is cleared.
                    if (buttonRight && !rightStoneHeld) {
                        hangTimer++;
                        if (hangTimer > 15) {
                            extended = true;
                        }
                    } else {
                        if (hangTimer > 15) {
                            hangTimer = -1;
                        } else {
                            hangTimer = 0;
                            extended = false;
                        }
                    }
                } else {
                    // When the key is let go, a full charge with the other button (buttonRight)
                    // still held is kept as -1. Otherwise the hand lets go. After a short charge,
                    // or with the other button held, the climber jumps 192 along angle; otherwise
                    // it launches at 256.
                    if (hangTimer > 15 && buttonRight) {
                        hangTimer = -1;
                    } else {
                        leftGrabbing = false;
                        handPropertyRelease(true, false);
                        if ((hangTimer >= 0 && hangTimer < 15) || buttonRight) {
                            jumpDegreeToSpeed(192, angle);
                            launched = false;
                            extended = false;
                        } else {
                            jumpDegreeToSpeed(4 << 6, angle);
                            launched = true;
                            extended = false;
                            flashCount = 1;
                            climberFlash();
                            attacking = true;
                            flyTimer = 7;
                        }
                        hangTimer = 0;
                        bodyToGetHandPos();
                    }
                }
            } else if (rightGrabbing) {
                // Mirror of the left-hand case: the right key swings clockwise around the right
                // hand and buttonLeft charges.
                if ((right || buttonRight) && !rightStoneHeld) {
                    int tempHit = 0;
                    if ((tempHit = rightRevolving(acw)) != 0) {
                        if ((tempHit & 256) != 0 && acw.lastHitSprite.flags == 3) {
                            acw.lastHitSprite.setCurrentFrame(acw.lastHitSprite.animIndex, 1);
                            jumpDegreeToSpeed(4 << 6, TileMath.angleOf(acw.lastHitSprite.posY - posY, posX - acw.lastHitSprite.posX - ((acw.lastHitSprite.currentGroup.getLeft(0) + (acw.lastHitSprite.currentGroup.getWidth(0) >> 1)) << 5)));
                            stoneLostSetSpeed(speedX, -128);
                        }
                        rightGrabbing = false;
                        handPropertyRelease(false, true);
                        hangTimer = 0;
                        extended = false;
                    }
                    if (buttonLeft && !leftStoneHeld) {
                        hangTimer++;
                        if (hangTimer > 15) {
                            extended = true;
                        }
                    } else {
                        if (hangTimer > 15) {
                            hangTimer = -1;
                        } else {
                            hangTimer = 0;
                            extended = false;
                        }
                    }
                } else {
                    // Releasing the right key follows the same rules as the left-hand release with
                    // buttonLeft as the other button.
                    if (hangTimer > 15 && buttonLeft) {
                        hangTimer = -1;
                    } else {
                        rightGrabbing = false;
                        handPropertyRelease(false, true);
                        if ((hangTimer >= 0 && hangTimer < 15) || buttonLeft) {
                            jumpDegreeToSpeed(192, angle);
                            launched = false;
                            extended = false;
                        } else {
                            jumpDegreeToSpeed(4 << 6, angle);
                            launched = true;
                            extended = false;
                            flashCount = 1;
                            climberFlash();
                            attacking = true;
                            flyTimer = 7;
                        }
                        hangTimer = 0;
                        bodyToGetHandPos();
                    }
                }
            }
        }
        //     大范围扭动       
        if (!leftGrabbing && !rightGrabbing) {
            // Free flight moves the body. Bit 256 means the move touched lastHitSprite; tryMovSide
            // adds 4 or 8 for the world edges. The speed before the move is kept for the bounces.
            int tempSpeedX = speedX,
                    tempSpeedY = speedY;
            boolean tempBounce = false;
            int tempHit = 0;
            tempHit = acw.moveSprite(this, 6, false);
            tempHit |= tryMovSide(acw);
            // A launched climber striking a flags 2 sprite sets its byteData[0] to 1 and rebounds
            // vertically instead of landing.
            if (launched && (tempHit & 256) != 0 && acw.lastHitSprite.flags == 2) {
                acw.lastHitSprite.byteData[0] = 1;
                tempBounce = true;
            }
            if ((tempHit & 256) != 0 && acw.lastHitSprite.flags == 3) {
                acw.lastHitSprite.setCurrentFrame(acw.lastHitSprite.animIndex, 1);
                jumpDegreeToSpeed(4 << 6, TileMath.angleOf(acw.lastHitSprite.posY - posY, posX - acw.lastHitSprite.posX - ((acw.lastHitSprite.currentGroup.getLeft(0) + (acw.lastHitSprite.currentGroup.getWidth(0) >> 1)) << 5)));
                stoneLostSetSpeed(speedX, -128);
                launched = false;
                attacking = false;
                flyTimer = 0;
            } else if ((tempHit & 2) != 0) {
                launched = false;
                attacking = false;
                flyTimer = 0;
                if (tempBounce) {
                    speedY = -tempSpeedY;
                } else {
                    // Moving left while unflipped records facing -1, which is what makes
                    // changeToGround flip the body on landing.
                    if (speedX < 0 && scaleX == 1) {
                        facing = -1;
                    }
                    stoneLostSetSpeed(speedX, -128);
                    speedX = tempSpeedX >> 1;
                    speedY = 0;
                    state = 0;
                }
            } else if ((tempHit & 0xc) != 0) {
                stoneLostSetSpeed(-tempSpeedX, -128);
                speedX = -(tempSpeedX);
                launched = false;
                attacking = false;
                flyTimer = 0;
            } else if ((tempHit & 128) != 0) {
                stoneLostSetSpeed(speedX, -128);
                speedY = -(tempSpeedY);
                launched = false;
                attacking = false;
                flyTimer = 0;
            }
            // Hands follow the body using the offsets from the last bodyToGetHandPos.
            flyHandPos(posX, posY);
            // A launch slows only at the end: with flyTimer 1 the speed is |256 - 96| = 160, with
            // 0 it is |256 - 192| = 64 and the launch ends. Until then speed is not recomputed.
            if (launched) {
                flyTimer--;
                if (flyTimer < 2) {
                    jumpDegreeToSpeed(Math.abs((4 << 6) - ((2 - flyTimer) * 3 << 5)), angle);
                    if (flyTimer == 0) {
                        launched = false;
                        attacking = false;
                    }
                }
            } else {
                // Otherwise speedY moves toward 128 by 16 per frame, snapping to 128 within 16 of
                // it (120 becomes 128), and horizontal speed above 96 decays by 8.
                speedY = (speedY <= (128 - 16)) ? speedY + 16 : (speedY >= (128 + 16)) ? speedY - 16 : 128;
                if (Math.abs(speedX) > 96) {
                    if (speedX > 96) {
                        speedX = (speedX >= 96 + 8) ? speedX - 8 : 96;
                    }
                    if (speedX < -96) {
                        speedX = (speedX <= -(96 + 8)) ? speedX + 8 : -96;
                    }
                }
            }
        }
        //set current hand frame
        leftHand.setCurrentFrame((left || buttonLeft) ? 1 : 0, leftHand.frameIndex);
        rightHand.setCurrentFrame((right || buttonRight) ? 1 : 0, rightHand.frameIndex);
        //contorl the life effects
        if (hangTimer > 9) {
            if (hangTimer == 10) {
                acw.addSprite(7, CSACTWorld.sprites[24].clone());
                leftFx = acw.spriteLists[7][acw.spriteLists[7].length - 1];
                acw.addSprite(7, CSACTWorld.sprites[24].clone());
                rightFx = acw.spriteLists[7][acw.spriteLists[7].length - 1];
            }
            leftFx.setPos(leftHand.posX, leftHand.posY);
            rightFx.setPos(rightHand.posX, rightHand.posY);
            if (extended == true) {
                leftFx.setCurrentAnimate(1);
                rightFx.setCurrentAnimate(1);
                leftFx.nextCycFrame(4, 9);
                rightFx.nextCycFrame(4, 9);
            } else {
                leftFx.nextCycFrame();
                rightFx.nextCycFrame();
            }
        } else {
            if (leftFx != null) {
                acw.removeSprite(7, leftFx);
                acw.removeSprite(7, rightFx);
                leftFx = null;
                rightFx = null;
            }
        }
        //control the fly effect
        if (launched && (flyTimer % 2 == 0)) {
            acw.addSprite(7, CSACTWorld.sprites[24].clone());
            int i = 0;
            while (i < 5 && effects[i] != null) {
                i++;
            }
            if (i < 0 || i > 4) {
                i = 4;
            }
            effects[i] = acw.spriteLists[7][acw.spriteLists[7].length - 1];
            effects[i].setPos(posX + TileMath.cos(angle) * 10, posY - TileMath.sin(angle) * 10);
            effects[i].setCurrentAnimate(2);
        }
        //clean the fly effect
        for (int i = 0; i < 5; i++) {
            // A trail sprite is removed once nextFrame reports the end of its animation, the same
            // test groundControl uses to end the landing.
            if (effects[i] != null && effects[i].nextFrame()) {
                acw.removeSprite(7, effects[i]);
                effects[i] = null;
            }
        }
        // The hold objects are processed last, after the body and hands have moved this frame.
        return holdControl(acw);
    }
//something hit
    //角度获取函数

    public static final void knockAway(CSSprite sprA, CSSprite sprB, int hitSpeed) {
        // Direction from sprA to sprB with y pointing up; coincident sprites use 1440. The speed
        // is not shifted right by 5, so hitSpeed 8 gives the same speed as jumpDegreeToSpeed(256,
        // ...).
        int tempOffsetX = sprB.posX - sprA.posX,
                tempOffsetY = sprA.posY - sprB.posY;
        int tempDegree = (tempOffsetX == 0 && tempOffsetY == 0) ? 1440 : TileMath.angleOf(tempOffsetY, tempOffsetX);
        sprB.speedX = hitSpeed * TileMath.cos(tempDegree);
        sprB.speedY = -hitSpeed * TileMath.sin(tempDegree);
    }
    //此方法的调用，应该紧跟在sprite碰撞检测返回成功的地方以避免重复调用

    public final void playerBeInjured(CSACTWorld acw, CSSprite sprA) {
        // Stones are dropped through handPropertyRelease, which throws them along angle, before
        // the grips are cleared.
        if (leftStoneHeld) {
            leftStoneHeld = false;
            handPropertyRelease(true, false);
        }
        if (rightStoneHeld) {
            rightStoneHeld = false;
            handPropertyRelease(false, true);
        }
        leftGrabbing = false;
        rightGrabbing = false;
        handPropertyRelease(true, true);
        hangTimer = 0;
        extended = false;
        handDistance = 25 << 5;
        // A push at 15 is applied as one move, then speed is reset to the gentler 2 so only that
        // remains as velocity.
        knockAway(sprA, this, 15);
        acw.moveSprite(this, 6, false);
        tryMovSide(acw);
        bodyToGetHandPos();
		arse.setPos(posX + TileMath.cos(5760 + angle) * 3, posY - TileMath.sin(5760 + angle) * 3);
		knockAway(sprA, this, 2);
        // Thirty frames of flashing; touchBoss treats a flashing climber as not hittable.
        flashing = true;
        flashCount = 30;
        if (leftFx != null) {
            acw.removeSprite(7, leftFx);
            acw.removeSprite(7, rightFx);
            leftFx = null;
            rightFx = null;
        }
    }
    //相当的被攻击效果

    public static final void hitNPC(CSACTWorld acw, CSSprite sprA, CSSprite sprB) {
        // byteData[0] = 1 marks the target as hit. Flags 2 and 5 get a soft knock at 8 and
        // animation 1; all others a knock at 12 and an animation chosen by flags.
        sprB.byteData[0] = 1;
        if (sprB.flags == 2 || sprB.flags == 5) {
            knockAway(sprA, sprB, 8);
            sprB.setCurrentAnimate(1);
            return;
        }
        knockAway(sprA, sprB, 12);
        switch (sprB.flags) {	//classify
            case 1:
                sprB.setCurrentAnimate(2);
                break;
            case 0:
                sprB.setCurrentAnimate(2);
                break;
            case 3:
                sprB.setCurrentAnimate(4);
                // A sprite with flags 3 must be a Climber for this cast. Its holds are let go,
                // its stones fly off at 8 and its limbs are hidden.
                Climber tempB = (Climber) sprB;
                tempB.handPropertyRelease(true, true);
                if (tempB.leftStoneHeld) {
                    tempB.leftStoneHeld = false;
                    knockAway(sprA, tempB.leftHold, 8);
                }
                if (tempB.rightStoneHeld) {
                    tempB.rightStoneHeld = false;
                    knockAway(sprA, tempB.rightHold, 8);
                }
                tempB.changeHandVisible(false);
                break;
        }
    }
    //Boss接触处理

    public final boolean touchBoss(CSACTWorld acw, CSSprite boss) {
        // Returns true only when the climber is injured. A flashing climber, or a boss whose
        // byteData[1] is 4 or -4, just pushes the climber away.
        boolean ret = false;
        if (flashing || Math.abs(boss.byteData[1]) == 4) {
            hangTimer = 0;
            extended = false;
            // On the ground the climber jumps at 256 away from the boss and takes off; in the air
            // it lets go of everything and is pushed away at 8.
            if (state == 0) {
                if (scaleX == -1) {
                    transFlip(Sprite.TRANS_MIRROR);
                    facing = scaleX;
                }
                angle = (boss.drawX > drawX) ? 4320 : 1440;
                jumpDegreeToSpeed(4 << 6, angle);
                state = 1;
            } else {
                handPropertyRelease(leftGrabbing, rightGrabbing);
                leftGrabbing = false;
                rightGrabbing = false;
                handDistance = 25 << 5;
                bodyToGetHandPos();
                int offsetX = posX - boss.posX,
                        offsetY = boss.posY - posY;
                int degree = (offsetX == 0 && offsetY == 0) ? 1440 : TileMath.angleOf(offsetY, offsetX);
                // The push direction is clamped to 640 to 5120, so for example 100 becomes 640 and
                // 6000 becomes 5120.
                degree = (degree < 640) ? 640 : (degree > 5120) ? 5120 : degree;
                speedX = 8 * TileMath.cos(degree);
                speedY = -8 * TileMath.sin(degree);
            }
            if (leftFx != null) {
                acw.removeSprite(7, leftFx);
                acw.removeSprite(7, rightFx);
                leftFx = null;
                rightFx = null;
            }
        } else if (attacking) {
            // An attacking hit marks the boss with -4 and animation 1 when the climber is on the
            // side the boss faces, otherwise 4 and animation 2, and takes one from byteData[0].
            if ((boss.scaleX == 1 && boss.drawX > drawX) || (boss.scaleX == -1 && boss.drawX < drawX)) {
                boss.byteData[1] = -4;
                boss.setCurrentAnimate(1);
            } else {
                boss.byteData[1] = 4;
                boss.setCurrentAnimate(2);
            }
            boss.byteData[0]--;
            knockAway(boss, this, 8);
            launched = false;
            attacking = false;
        } else {
            // Without flashing or attacking, contact injures; on the ground the climber also jumps
            // away and becomes airborne.
            playerBeInjured(acw, boss);
            if (state == 0) {
                if (scaleX == -1) {
                    transFlip(Sprite.TRANS_MIRROR);
                    facing = scaleX;
                }
                angle = (boss.drawX > drawX) ? 4320 : 1440;
                jumpDegreeToSpeed(4 << 6, angle);
                state = 1;
            }
            ret = true;
        }
        return ret;
    }
//随抓住的物体移动玩家

    public final void movPlayer(CSACTWorld acw) {
        // Follows spanner objects of flagsHigh 0: a zone 1 grip snaps the hand to the object's
        // position, a zone 2 grip moves it by the object's draw-position change since the pixel
        // baseline in shortData.
        if (isHoldProperty(262144)) {
            leftHand.setPos(leftHold.posX, leftHold.posY);
        } else if (isHoldProperty(1048576)) {
            int offsetX = leftHold.drawX - leftHand.shortData[0],
                    offsetY = leftHold.drawY - leftHand.shortData[1];
            leftHand.setPos(leftHand.posX + (offsetX << 5), leftHand.posY + (offsetY << 5));
        }
        if (isHoldProperty(524288)) {
            rightHand.setPos(rightHold.posX, rightHold.posY);
        } else if (isHoldProperty(2097152)) {
            int offsetX = rightHold.drawX - rightHand.shortData[0],
                    offsetY = rightHold.drawY - rightHand.shortData[1];
			rightHand.setPos(rightHand.posX + (offsetX << 5), rightHand.posY + (offsetY << 5));
        }
        // Re-solves the body from whichever hand moved, then stores the new baselines so the next
        // call sees only the new change.
        if (leftGrabbing && rightGrabbing) {
            handToGetBodyPos();
        } else if (isHoldProperty(262144) || isHoldProperty(1048576)) {
            leftToGetOtherPos(acw);
        } else if (isHoldProperty(524288) || isHoldProperty(2097152)) {
            rightToGetOtherPos(acw);
        }
        arse.setPos(posX + TileMath.cos(5760 + angle) * 3, posY - TileMath.sin(5760 + angle) * 3);
        if (isHoldProperty(262144) || isHoldProperty(1048576)) {
            leftHand.shortData[0] = leftHold.drawX;
            leftHand.shortData[1] = leftHold.drawY;
        }
        if (isHoldProperty(524288) || isHoldProperty(2097152)) {
            rightHand.shortData[0] = rightHold.drawX;
            rightHand.shortData[1] = rightHold.drawY;
        }
    }
    //相对移动
    
    public final void movPlayerRevolving(CSACTWorld acw) {
        // For revolving objects the gripping hand takes the object's position and the body is
        // re-solved around it.
        if (isHoldProperty(32768)) {
            leftHand.setPos(leftHold.posX, leftHold.posY);
        }
        if (isHoldProperty(65536)) {
            rightHand.setPos(rightHold.posX, rightHold.posY);
        }
        if (leftGrabbing && rightGrabbing) {
            handToGetBodyPos();
        } else if (isHoldProperty(32768)) {
            leftToGetOtherPos(acw);
        } else if (isHoldProperty(65536)) {
            rightToGetOtherPos(acw);
        }
        arse.setPos(posX + TileMath.cos(5760 + angle) * 3, posY - TileMath.sin(5760 + angle) * 3);
    }
    //处理超屏的检测

    public final int tryMovSide(CSACTWorld acw) {
        // Keeps collision zone 0 inside 0 to pixelWidth, returning 4 for the left edge and 8 for
        // the right. For pixelWidth 240, width 16 and left -8, the body is set to x 232, putting
        // the zone's right edge at 240.
        int edgeFlags = 0;
        //限制运动区域在游戏窗口内
        if (drawX + currentGroup.getLeft(0) < 0) {
			setPos(-currentGroup.getLeft(0) << 5, posY);
            edgeFlags = 4;
        } else if (drawX + currentGroup.getLeft(0) + currentGroup.getWidth(0) > acw.pixelWidth) {
			setPos(acw.pixelWidth - currentGroup.getWidth(0) - currentGroup.getLeft(0) << 5, posY);
            edgeFlags = 8;
        }
        return edgeFlags;
    }
    //当有一只手抓到奖励物品时，松开手

    public final void outOfPrize(int mapX, int mapY, CSACTWorld acw, boolean leftCond, boolean rightCond) {
        // Runs only when exactly one hand grips and its condition holds. The grip opens only if
        // that hand is over tile mapX, mapY, but the 96 jump along angle happens whenever the
        // other hand is free.
        if ((leftGrabbing && leftCond && !rightGrabbing) || (rightGrabbing && rightCond && !leftGrabbing)) {
            if (leftGrabbing) {
                if (leftHand.drawX / acw.tileWidth == mapX && leftHand.drawY / acw.tileHeight == mapY) {
                    leftGrabbing = false;
                }
                if (!rightGrabbing) {
                    jumpDegreeToSpeed(96, angle);
                }
            } else if (rightGrabbing) {
                if (rightHand.drawX / acw.tileWidth == mapX && rightHand.drawY / acw.tileHeight == mapY) {
                    rightGrabbing = false;
                }
                if (!leftGrabbing) {
                    jumpDegreeToSpeed(96, angle);
                }
            }
            hangTimer = 0;
            extended = false;
            bodyToGetHandPos();
        }
    }
//检查是否持有指定的属性位

    private boolean isHoldProperty(int propertyCode) {
		// All bits of propertyCode must be set, so a mask with two bits is true only when both are
		// held.
		if ((holdFlags & propertyCode) == propertyCode) {
			return true;
		}
		return false;
	}
    //攀爬角色的闪烁

    private void climberFlash() {
        // Limbs are only toggled in state 1; on the ground they are already hidden by
        // changeToGround.
        flashCount--;
        boolean show = (flashCount % 3 != 1);
        visible = show;
        if (state == 1) {
            leftHand.visible = show;
            rightHand.visible = show;
            arse.visible = show;
        }
        if (flashCount == 0) {
            flashing = false;
        }
    }
    //像转轮一样把玩家旋转(ANGLE_LEFT)

    private int leftRevolving(CSACTWorld acw) {
        // One turn takes 32 calls; reaching 11520 wraps to 0.
        angle += 360;
        if (angle >= 32 * 360) {
            angle = 0;
        }
        return leftToGetOtherPos(acw);
    }
    //像转轮一样把玩家旋转(ANGLE_RIGHT)

    private int rightRevolving(CSACTWorld acw) {
        // The clockwise step; going below 0 wraps to 31 * 360 = 11160.
        angle -= 360;
        if (angle < 0) {
            angle = (31 * 360);
        }
        return rightToGetOtherPos(acw);
    }
    //左手已有支点
    //传递已判断角度的参数
    //用一定的半径，速度，判断是否可以到达相应目标
    //设置相应的身体速度
    //返回移动的碰撞标志，0为成功

    private int leftToGetOtherPos(CSACTWorld acw) {
        //判断是否可以到达目标
        int testAlphaAngle = TileMath.angleOf(TileMath.sqrt(12800 - (handDistance * handDistance >> 2 >> 5)),
                handDistance >> 1);
        // The body target is 20 units from the left hand at angle - 2880 - alpha, where alpha
        // comes from a triangle with half of handDistance as one side. The speed is the gap to
        // that target, so one moveSprite call moves the body there.
        int testX = 20 * TileMath.cos(angle - 2880 - testAlphaAngle),
                testY = 20 * TileMath.sin(angle - 2880 - testAlphaAngle);
        speedX = leftHand.posX + testX - posX;
        speedY = leftHand.posY - testY - posY;
        int broadAngle = 0;
        if (speedX != 0 || speedY != 0) {
            broadAngle = TileMath.angleOf(-speedY, speedX);
        }
        int tempHit = acw.moveSprite(this, 6, false) | tryMovSide(acw);
        // A clean move places the right hand handDistance from the left along angle - 2880 and
        // zeros speed, so the swing causes no drift.
        if (tempHit == 0) {
            int tempX = handDistance * TileMath.cos(angle - 2880) >> 5,
                    tempY = handDistance * TileMath.sin(angle - 2880) >> 5;
            rightHand.setPos(leftHand.posX + tempX, leftHand.posY - tempY);
            speedX = 0;
            speedY = 0;
        } else {
            // A blocked move throws a right-hand stone at 128 along angle and bounces the body at
            // 128 opposite its intended motion; 1000 becomes 6760. Hands are re-solved and angle
            // is rounded to a step.
            if (rightStoneHeld) {
                rightStoneHeld = false;
                handPropertyRelease(false, true);
                stoneDegreeToSpeed(rightHold, 128, angle);
            }
            broadAngle = (broadAngle < 5760) ? broadAngle + 5760 : broadAngle - 5760;
            jumpDegreeToSpeed(128, broadAngle);
            bodyToGetHandPos();
            optimizeDegree();
        }
        setFlyFrame();
        return tempHit;
    }
    //右手已有支点
    //传递已判断角度的参数
    //用一定的半径，速度，判断是否可以到达相应目标
    //设置相应的身体速度
    //返回移动的碰撞标志，0为成功

    private int rightToGetOtherPos(CSACTWorld acw) {
        // Mirror of leftToGetOtherPos with the angles reversed; a clean move places the left hand
        // from the right.
        int testX = posX,
                testY = posY;
        //判断是否可以到达目标
        int testAlphaAngle = TileMath.angleOf(TileMath.sqrt(12800 - (handDistance * handDistance >> 2 >> 5)),
                handDistance >> 1),
                tempX = 20 * TileMath.cos(angle + 2880 + testAlphaAngle),
                tempY = 20 * TileMath.sin(angle + 2880 + testAlphaAngle);
        speedX = rightHand.posX + tempX - testX;
        speedY = rightHand.posY - tempY - testY;
        int broadAngle = 0;
        if (speedX != 0 || speedY != 0) {
            broadAngle = TileMath.angleOf(-speedY, speedX);
        }
        int tempHit = acw.moveSprite(this, 6, false) | tryMovSide(acw);
        if (tempHit == 0) {
            int handX = handDistance * TileMath.cos(angle - 2880) >> 5,
                    handY = handDistance * TileMath.sin(angle - 2880) >> 5;
            leftHand.setPos(rightHand.posX - handX, rightHand.posY + handY);
            speedX = 0;
            speedY = 0;
        } else {
            if (leftStoneHeld) {
                leftStoneHeld = false;
                handPropertyRelease(true, false);
                stoneDegreeToSpeed(leftHold, 128, angle);
            }
            broadAngle = (broadAngle < 5760) ? broadAngle + 5760 : broadAngle - 5760;
            jumpDegreeToSpeed(128, broadAngle);
            bodyToGetHandPos();
            optimizeDegree();
        }
        setFlyFrame();
        return tempHit;
    }
    //双手已有支点
    //计算双支点的距离和角度

    private void handToGetBodyPos() {
        // Recomputes handDistance from the two hand positions; a span above 1120 opens both hands
        // and resets the pose instead of solving.
        int xDist = rightHand.posX - leftHand.posX,
                yDist = rightHand.posY - leftHand.posY;
        handDistance = TileMath.sqrt(((xDist * xDist) >> 5) + ((yDist * yDist) >> 5));
        if (handDistance > (35 << 5)) {
            leftGrabbing = false;
            rightGrabbing = false;
            handPropertyRelease(true, true);
            hangTimer = 0;
            extended = false;
            handDistance = 25 << 5;
            bodyToGetHandPos();
        } else {
            // angle becomes 2880 plus the direction from the left hand to the right, and the body
            // is put 20 units from the left hand, the inverse of bodyToGetHandPos.
            angle = 2880 + TileMath.angleOf(-yDist, xDist);
            int tempAlpha = TileMath.angleOf(TileMath.sqrt(12800 - (handDistance * handDistance >> 2 >> 5)),
                    handDistance >> 1);
            setPos(leftHand.posX + (20 * TileMath.cos(angle - 2880 - tempAlpha)), leftHand.posY - (20 * TileMath.sin(angle - 2880 - tempAlpha)));
        }
        setFlyFrame();
    }
    //degree to speed

    private void jumpDegreeToSpeed(int h, int degree) {
        // Speeds are h times the TileMath factor shifted right by 5; knockAway skips the shift, so
        // the two scales differ by 32.
        speedX = (h * TileMath.cos(degree)) >> 5;
        speedY = (-h * TileMath.sin(degree)) >> 5;
    }
    //设置石头的速度

    private void stoneDegreeToSpeed(CSSprite tempSpr, int speedValue, int degree) {
        tempSpr.speedX = (speedValue * TileMath.cos(degree)) >> 5;
        tempSpr.speedY = (-speedValue * TileMath.sin(degree)) >> 5;
    }
//松开所握的石头并设置其速度

    private void stoneLostSetSpeed(int speedX, int speedY) {
        // Both stones get the same speed; the caller passes the body speed or its reverse with
        // -128 upward.
        if (leftStoneHeld) {
            leftStoneHeld = false;
            handPropertyRelease(true, false);
            leftHold.speedX = speedX;
            leftHold.speedY = speedY;
        }
        if (rightStoneHeld) {
            rightStoneHeld = false;
            handPropertyRelease(false, true);
            rightHold.speedX = speedX;
            rightHold.speedY = speedY;
        }
    }
    //修正旋转角度为360的整数倍

    private void optimizeDegree() {
        // Rounds angle to the nearest multiple of 360, rounding up when the remainder exceeds 180:
        // 1000 becomes 1080, 11300 becomes 11160, and 11500 wraps to 0 instead of 11520.
        angle = (angle % 360 > 180) ? (angle / 360 == 31 ? 0 : angle / 360 + 1) * 360 : (angle / 360) * 360;
    }
    //置所有handbar可视状态

    public final void changeHandVisible(boolean show) {
        rightHand.visible = show;
        leftHand.visible = show;
        arse.visible = show;
        // Showing the limbs also re-solves hand positions and frames so they do not appear at
        // stale places.
        if (show) {
            bodyToGetHandPos();
            setFlyFrame();
        }
    }
    //计算根据双手位置得到个体位置
    //已知角度与距离，计算alphaAngle

    private void bodyToGetHandPos() {
        // From angle and handDistance alone, computes each hand's offset from the body at 20
        // units, mirrored for the left, then moves the hands there.
        int tempAlpha = TileMath.angleOf(handDistance >> 1, TileMath.sqrt(12800 - (handDistance * handDistance >> 2 >> 5)));
        leftHandDx = -20 * TileMath.cos(5760 - this.angle - tempAlpha);
        leftHandDy = -20 * TileMath.sin(5760 - this.angle - tempAlpha);
        rightHandDx = 20 * TileMath.cos(this.angle - tempAlpha);
        rightHandDy = -20 * TileMath.sin(this.angle - tempAlpha);
        flyHandPos(posX, posY);
    }
    //为飞行状态设置手部位置

    public final void flyHandPos(int shiftX, int shiftY) {
        leftHand.setPos(shiftX + leftHandDx, shiftY + leftHandDy);
        rightHand.setPos(shiftX + rightHandDx, shiftY + rightHandDy);
    }
    //为飞行状态设置身体、两手和屁股的帧

    private void setFlyFrame() {
        // The left hand's rotation frame comes from angle; the body and right hand use its mirror,
        // and the arse frame is the body frame shifted by the swing.
        leftHand.setCurrentFrame(leftHand.animIndex, revolvingFrameLeft(angle));
        setCurrentFrame(animIndex, revolvingFrameRight());
        rightHand.setCurrentFrame(rightHand.animIndex, revolvingFrameRight());
        arse.setCurrentFrame(0, revolvingFrameArse());
    }
//设置左手飞行的转动帧

    private int revolvingFrameLeft(int angle) {	//32帧
        // Maps angle to one of 32 frames, 8 per 2880, counted from 2700. angle 2880 gives 0, angle
        // 0 gives 24 and angle 2699 gives 31.
        angle -= 2700;
        if (angle >= 0) {
            angle = angle * 8 / 2880;
        } else {
            angle += 2880;
            angle = angle * 8 / 2880;
            angle += 24;
        }
        return angle;
    }
//设置右手飞行的转动帧

    private int revolvingFrameRight() {	//32帧
        // Mirrors the left frame across frame 0: 0 stays 0 and 8 becomes 24.
        return leftHand.frameIndex == 0 ? 0 : (32 - leftHand.frameIndex);
    }
//设置屁股飞行的转动帧

    private int revolvingFrameArse() {  //32帧
        // Wraps the body frame minus the swing into 0 to 31, so frame 1 with swing 3 gives 30.
        int delta = this.frameIndex - arse.byteData[0];
        if (delta < 0) {
            return delta + 32;
        } else if (delta > 31) {
            return delta - 32;
        } else {
            return delta;
        }
    }
//屁股的惯性摆动计算

    private void arseInertiaAmend() {
        // Compares facing with the direction the body moved since the last call, stored in
        // arse.intData; with no movement the two match.
        int centerV = angle,
                tempXDist = posX - arse.intData[0],
                tempYDist = arse.intData[1] - posY;
        if (tempXDist != 0 || tempYDist != 0) {
            centerV = TileMath.angleOf(tempYDist, tempXDist);
        }
        centerV = centerV < 0 ? centerV + 32 * 360 : centerV;
        // The difference is folded into -5760 to 5760, half of the 11520 turn each way.
        int relativeV = angle - centerV;
        if (relativeV > 32 * 180) {
            relativeV -= 32 * 360;
        } else if (relativeV < -(32 * 180)) {
            relativeV += 32 * 360;
        }
        // Between 320 and 5600 apart, the body toggles between animation 0 and 6 (positive) or 5
        // (negative); otherwise it stays on animation 0.
        if (Math.abs(relativeV) <= 32 * 175 && Math.abs(relativeV) >= 10 * 32) {
            if (relativeV > 0) {
                setCurrentFrame(animIndex == 5 ? 0 : 6, frameIndex);
            } else if (relativeV < 0) {
                setCurrentFrame(animIndex == 6 ? 0 : 5, frameIndex);
            }
        } else {
            setCurrentFrame(0, frameIndex);
        }
        // The arse swing moves one step per frame toward a target: 0 when aligned or opposite,
        // then ±1 below 896, ±2 below 1600, ±3 beyond, negative for a positive difference. From 0
        // at difference 1000 it takes two frames to reach -2.
        if (relativeV == 0 || Math.abs(relativeV) == 32 * 180) {
            if (arse.byteData[0] > 0) {
                arse.byteData[0] -= 1;
            } else if (arse.byteData[0] < 0) {
                arse.byteData[0] += 1;
            }
        } else if (Math.abs(relativeV) < 28 * 32) {
            if (relativeV > 0) {
                if (arse.byteData[0] > -1) {
                    arse.byteData[0] -= 1;
                } else if (arse.byteData[0] < -1) {
                    arse.byteData[0] += 1;
                }
            } else {
                if (arse.byteData[0] > 1) {
                    arse.byteData[0] -= 1;
                } else if (arse.byteData[0] < 1) {
                    arse.byteData[0] += 1;
                }
            }
        } else if (Math.abs(relativeV) < 50 * 32) {
            if (relativeV > 0) {
                if (arse.byteData[0] > -2) {
                    arse.byteData[0] -= 1;
                } else if (arse.byteData[0] < -2) {
                    arse.byteData[0] += 1;
                }
            } else {
                if (arse.byteData[0] > 2) {
                    arse.byteData[0] -= 1;
                } else if (arse.byteData[0] < 2) {
                    arse.byteData[0] += 1;
                }
            }
        } else if (relativeV > 0) {
            if (arse.byteData[0] > -3) {
                arse.byteData[0] -= 1;
            } else if (arse.byteData[0] < -3) {
                arse.byteData[0] += 1;
            }
        } else {
            if (arse.byteData[0] > 3) {
                arse.byteData[0] -= 1;
            } else if (arse.byteData[0] < 3) {
                arse.byteData[0] += 1;
            }
        }
        // The current position is stored as next frame's reference, so the movement direction is
        // always measured over one frame.
        arse.setPos(posX + TileMath.cos(5760 + angle) * 3, posY - TileMath.sin(5760 + angle) * 3);
        arse.intData[0] = posX;
        arse.intData[1] = posY;
        arse.setCurrentFrame(0, revolvingFrameArse());
    }
//手对于地图块的碰撞修正（攀岩等）

    private void touchMapAmend(CSSprite handCharge, CSACTWorld acw) {
        //检测四个角点（左上，左下，右上，右下）是否撞砖，用四个二进制位记录
        byte tempRet = 0;
        // The four corner tests form a 4-bit mask; the left hand's bits are swapped in each pair
        // because its image is mirrored.
        if (acw.checkTileContact(handCharge, 1, 2, true)) {
            tempRet |= (handCharge == rightHand ? 1 : 2);
        }
        if (acw.checkTileContact(handCharge, 2, 2, true)) {
            tempRet |= (handCharge == rightHand ? 2 : 1);
        }
        if (acw.checkTileContact(handCharge, 3, 2, true)) {
            tempRet |= (handCharge == rightHand ? 4 : 8);
        }
        if (acw.checkTileContact(handCharge, 4, 2, true)) {
            tempRet |= (handCharge == rightHand ? 8 : 4);
        }
        //修正图片位置
        int offsetX = 0,
                offsetY = 0;
        // With no corner or all four touching nothing is corrected. The grid is 12 pixels with a
        // 3-pixel half-size: at drawY 22 with bit 1 or 2 set, row 1 ends at 23 and the edge at 25
        // gives offsetY -2.
        if (tempRet != 0 && tempRet != 15) {
            int tempX = handCharge.drawX,
                    tempY = handCharge.drawY,
                    mapX = (tempX - 3) / 12,
                    mapY = (tempY - 3) / 12,
                    mapX1 = (tempX + 3) / 12,
                    mapY1 = (tempY + 3) / 12;
            if ((tempRet & 0x3) != 0) {
                offsetY += (tempY + 3 >= ((mapY + 1) * 12) ? ((mapY + 1) * 12 - 1) - (tempY + 3) : 0);
            }
            if ((tempRet & 0xc) != 0) {
                offsetY += (tempY - 3 < mapY1 * 12 ? mapY1 * 12 - (tempY - 3) : 0);
            }
            if ((tempRet & 0x9) != 0) {
                offsetX += (tempX + 3 >= ((mapX + 1) * 12) ? ((mapX + 1) * 12 - 1) - (tempX + 3) : 0);
            }
            if ((tempRet & 0x6) != 0) {
                offsetX += (tempX - 3 < mapX1 * 12 ? mapX1 * 12 - (tempX - 3) : 0);
            }
        }
        // The stored correction is in pixels; flyControl shifts it left by 5 and applies it once.
        handCharge.intData[0] = offsetX;
        handCharge.intData[1] = offsetY;
    }
    //控制两手cupule的显示

    public final void cupuleControl() {
        // Cupules are only used when flagsHigh is 5; each follows its hand while that hand grips
        // and is hidden otherwise.
        if (flagsHigh == 5) {
            if (leftGrabbing) {
                leftCupule.visible = true;
                leftCupule.setPos(leftHand.posX, leftHand.posY);
            } else {
                leftCupule.visible = false;
            }
            if (rightGrabbing) {
                rightCupule.visible = true;
                rightCupule.setPos(rightHand.posX, rightHand.posY);
            } else {
                rightCupule.visible = false;
            }
        }
    }
//总体信息控制

    private int holdControl(CSACTWorld acw) {
        // Stays -1 unless an object's action completes or fires this frame, in which case it holds
        // that object's spare.
        int result = -1;
        if (holdFlags == 0) {
            arseInertiaAmend();
            cupuleControl();
            return -1;
        }
        //按不同的状态和类型调用相应的函数
        //cloneBomb
        if (isHoldProperty(3) && (leftHold == rightHold)) {
            if (leftHold.byteData[0] == 0) {
                leftHold.byteData[0] = 10;
            } else {
                if (leftHold.byteData[0] == 1) {
                    setPos(posX, posY + (10 << 5));
                    bodyToGetHandPos();
                    leftHold.nextFrame();
                    if (leftHold.frameIndex == leftHold.frames[leftHold.animIndex].length - 1) {
                        holdFlags &= ~3;
                        leftHold.byteData[0] = 0;
                        result = leftHold.spare;
                    }
                } else {
                    leftHold.byteData[0]--;
                }
            }
        }
        // One hand on an object with bit 4 or 8 sets its byteData[0] to -1 or 1 and returns its
        // spare each frame; once both hands grip, bit 16 stops this.
        if ((isHoldProperty(4) || isHoldProperty(8)) && !isHoldProperty(16)) {
            if (leftGrabbing && rightGrabbing) {
                holdFlags |= 16;
            } else {
                if (isHoldProperty(8)) {
                    rightHold.byteData[0] = 1;
                } else {
                    leftHold.byteData[0] = -1;
                }
                result = (isHoldProperty(4) ? leftHold : rightHold).spare;
            }
        }
		// Both hands on revolving objects set bit 131072 and mark them with byteData[1] = 1; a
		// single hand sets byteData[0] to -2 or 2.
		if ((isHoldProperty(32768) || isHoldProperty(65536)) && !isHoldProperty(131072)) {
            if (leftGrabbing && rightGrabbing) {
                holdFlags |= 131072;
                if (isHoldProperty(32768)) {
                    leftHold.byteData[1] = 1;
                }
                if (isHoldProperty(65536)) {
                    rightHold.byteData[1] = 1;
                }
            } else {
                if (isHoldProperty(65536)) {
                    rightHold.byteData[0] = 2;
                } else {
                    leftHold.byteData[0] = -2;
                }
            }
        }
        //移动物-0
        if (isHoldProperty(1048576) || isHoldProperty(2097152)) {
            CSSprite tempSpr = isHoldProperty(1048576) ? leftHold : rightHold;
            if (!tempSpr.nextFrame()) {
                if (leftGrabbing && rightGrabbing) {
                    if (isHoldProperty(2097152)) {
                        rightHand.setPos(rightHand.posX + handOffsets[tempSpr.frameIndex - 1][0], rightHand.posY + handOffsets[tempSpr.frameIndex - 1][1]);
                    } else {
                        leftHand.setPos(leftHand.posX + handOffsets[tempSpr.frameIndex - 1][0], leftHand.posY + handOffsets[tempSpr.frameIndex - 1][1]);
                    }
                    handToGetBodyPos();
                } else {
                    setPos(posX + handOffsets[tempSpr.frameIndex - 1][0], posY + handOffsets[tempSpr.frameIndex - 1][1]);
                    bodyToGetHandPos();
                }
                tempSpr.byteData[0] = 3;
                tempSpr.byteData[1] = 5 * 2 + 4;
            }
        }
        //移动物-1
        if (isHoldProperty(512) || isHoldProperty(1024)) {
            CSSprite tempSpr = isHoldProperty(512) ? leftHold : rightHold;
            if (!tempSpr.nextFrame()) {
                if (leftGrabbing && rightGrabbing) {
                    if (isHoldProperty(1024)) {
                        rightHand.setPos(rightHand.posX + handOffsets[tempSpr.frameIndex - 1][0], rightHand.posY + handOffsets[tempSpr.frameIndex - 1][1]);
                    } else {
                        leftHand.setPos(leftHand.posX + handOffsets[tempSpr.frameIndex - 1][0], leftHand.posY + handOffsets[tempSpr.frameIndex - 1][1]);
                    }
                    handToGetBodyPos();
                } else {
                    setPos(posX + handOffsets[tempSpr.frameIndex - 1][0], posY + handOffsets[tempSpr.frameIndex - 1][1]);
                    bodyToGetHandPos();
                }
                tempSpr.byteData[0] = 3;
                result = tempSpr.spare;
            }
        }
        //先于手的移动物
        if ((holdFlags & 0x60) != 0) {
			int offsetX = 0,
                    offsetY = 0;
			if (isHoldProperty(32)) {
                offsetX = leftHold.drawX - leftHand.shortData[0];
                offsetY = leftHold.drawY - leftHand.shortData[1];
            } else {
                offsetX = rightHold.drawX - rightHand.shortData[0];
                offsetY = rightHold.drawY - rightHand.shortData[1];
            }
			//用是否有改变作为检测位置是否发生了改变的依据
			if (offsetX != 0 || offsetY != 0) {
                if (leftGrabbing && rightGrabbing && !(isHoldProperty(32 | 64))) {
                    if (isHoldProperty(32)) {
                        leftHand.setPos(leftHand.posX + (offsetX << 5), leftHand.posY + (offsetY << 5));
                    } else {
                        rightHand.setPos(rightHand.posX + (offsetX << 5), rightHand.posY + (offsetY << 5));
                    }
                    handToGetBodyPos();
                } else {
                    setPos(posX + (offsetX << 5), posY + (offsetY << 5));
                    bodyToGetHandPos();
                }
                if (isHoldProperty(32)) {
                    leftHand.shortData[0] = leftHold.drawX;
                    leftHand.shortData[1] = leftHold.drawY;
                }
                if (isHoldProperty(64)) {
                    rightHand.shortData[0] = rightHold.drawX;
                    rightHand.shortData[1] = rightHold.drawY;
                }
            }
        }
        //用于相对地图块镜像卷轴的相对移动
        if ((holdFlags & 0x6000) != 0) {
			int offsetXL = 0,
                    offsetYL = 0,
                    offsetXR = 0,
                    offsetYR = 0;
            if (isHoldProperty(8192)) {
                offsetXL = leftHold.drawX - leftHand.shortData[0];
                offsetYL = leftHold.drawY - leftHand.shortData[1];
            }
            if (isHoldProperty(16384)) {
                offsetXR = rightHold.drawX - rightHand.shortData[0];
                offsetYR = rightHold.drawY - rightHand.shortData[1];
            }
			//用是否有改变作为检测位置是否发生了改变的依据
			if (offsetXL != 0 || offsetYL != 0 || offsetXR != 0 || offsetYR != 0) {
                if (leftGrabbing && rightGrabbing) {
                    if (isHoldProperty(8192)) {
                        leftHand.setPos(leftHand.posX + (offsetXL << 5), leftHand.posY + (offsetYL << 5));
                    }
                    if (isHoldProperty(16384)) {
                        rightHand.setPos(rightHand.posX + (offsetXR << 5), rightHand.posY + (offsetYR << 5));
                    }
                    handToGetBodyPos();
                } else {
                    if (isHoldProperty(8192)) {
                        setPos(posX + (offsetXL << 5), posY + (offsetYL << 5));
                        bodyToGetHandPos();
                    } else if (isHoldProperty(16384)) {
                        setPos(posX + (offsetXR << 5), posY + (offsetYR << 5));
                        bodyToGetHandPos();
                    }
                }
                if (isHoldProperty(8192)) {
                    leftHand.shortData[0] = leftHold.drawX;
                    leftHand.shortData[1] = leftHold.drawY;
                }
                if (isHoldProperty(16384)) {
                    rightHand.shortData[0] = rightHold.drawX;
                    rightHand.shortData[1] = rightHold.drawY;
                }
            }
        }
        //石头种子的消耗
        if ((holdFlags & 0x1800) != 0) {
            // A held stone stays on its hand. A stone with flagsHigh 3 that touches a sprite in
            // list 4 hits that sprite and is removed from list 3, which frees the hand.
            if (isHoldProperty(2048)) {
                leftHold.setPos(leftHand.posX, leftHand.posY);
                //检测生成的石头是否碰到sniper
                if (leftHold.flagsHigh == 3 && acw.checkSpriteContacts(leftHold, 0, acw.spriteLists[4], 0, true)) {
                    hitNPC(acw, leftHold, acw.lastHitSprite);
                    acw.removeSprite(3, leftHold);
                    holdFlags &= ~2048;
                    leftStoneHeld = false;
                }
            }
            if (isHoldProperty(4096)) {
                rightHold.setPos(rightHand.posX, rightHand.posY);
                //检测生成的石头是否碰到sniper
                if (rightHold.flagsHigh == 3 && acw.checkSpriteContacts(rightHold, 0, acw.spriteLists[4], 0, true)) {
                    hitNPC(acw, rightHold, acw.lastHitSprite);
                    acw.removeSprite(3, rightHold);
                    holdFlags &= ~4096;
                    rightStoneHeld = false;
                }
            }
        }
		// Swing and cupules run after every hold effect so they use the body's final position for
		// the frame.
		arseInertiaAmend();
		cupuleControl();
        return result;
    }
//对控制手的按键对应缺省处理

    private void handPropertyRelease(boolean leftCond, boolean rightCond) {
        // Each group clears only the bits of the hands named by the two conditions; levers also
        // reset byteData[0] so a countdown restarts.
        if ((holdFlags & 0x3) != 0) {
            if (leftCond) {
                if (isHoldProperty(0x1)) {
                    holdFlags &= ~0x1;
                    leftHold.byteData[0] = 0;
                }
            }
            if (rightCond) {
                if (isHoldProperty(0x2)) {
                    holdFlags &= ~0x2;
                    rightHold.byteData[0] = 0;
                }
            }
        }
        // Letting go with either hand also clears the shared bit 16.
        if ((holdFlags & 0x1c) != 0) {
			if (leftCond) {
				holdFlags &= ~0x14;
			}
			if (rightCond) {
                holdFlags &= ~0x18;
            }
        }
        if ((holdFlags & 0x60) != 0) {
            if (leftCond) {
                holdFlags &= ~0x20;
            }
            if (rightCond) {
                holdFlags &= ~0x40;
            }
        }
        // Spanners are released per hand: zone 1 bits just clear, zone 2 bits also reset the
        // object to frame 0. The two masks together cover all four bits.
        if (((holdFlags & 256 + 512) != 0) || ((holdFlags & 1024 + 128) != 0)) {
            if (leftCond) {
                if (isHoldProperty(128)) {
                    holdFlags &= ~128;
                } else if (isHoldProperty(512)) {
                    holdFlags &= ~512;
                    leftHold.setCurrentFrame(leftHold.animIndex, 0);
                }
            }
            if (rightCond) {
                if (isHoldProperty(256)) {
                    holdFlags &= ~256;
                } else if (isHoldProperty(1024)) {
                    holdFlags &= ~1024;
                    rightHold.setCurrentFrame(rightHold.animIndex, 0);
                }
            }
        }
        // A released stone is thrown along angle at 256, or 288 when the other hand is gripping.
        if ((holdFlags & 0x1800) != 0) {
            if (leftCond && isHoldProperty(2048)) {
                holdFlags &= ~2048;
                stoneDegreeToSpeed(leftHold, (rightGrabbing ? 288 : 256), angle);
                leftHold.byteData[0] = 0;
            }
            if (rightCond && isHoldProperty(4096)) {
                holdFlags &= ~4096;
                stoneDegreeToSpeed(rightHold, (leftGrabbing ? 288 : 256), angle);
                rightHold.byteData[0] = 0;
            }
        }
        if ((holdFlags & 0x6000) != 0) {
            if (leftCond) {
                holdFlags &= ~0x2000;
            }
            if (rightCond) {
                holdFlags &= ~0x4000;
            }
        }
		// Releasing a revolving object resets its byteData[1]; either hand opening clears the
		// shared bit 131072.
		if ((holdFlags & 0x38000) != 0) {
			if (leftCond) {
				if (isHoldProperty(32768)) {
					leftHold.byteData[1] = 0;
					holdFlags &= ~(32768 | 131072);
				} else {
					holdFlags &= ~131072;
				}
			}
			if (rightCond) {
				if (isHoldProperty(65536)) {
					rightHold.byteData[1] = 0;
					holdFlags &= ~(65536 | 131072);
				} else {
					holdFlags &= ~131072;
				}
			}
        }
        // The two masks together cover all four flagsHigh 0 spanner bits; zone 2 objects are reset
        // to frame 0.
        if ((holdFlags & 0x180000) != 0 || (holdFlags & 0x240000) != 0) {
            if (leftCond) {
                if (isHoldProperty(262144)) {
                    holdFlags &= ~262144;
                } else if (isHoldProperty(1048576)) {
                    holdFlags &= ~1048576;
                    leftHold.setCurrentFrame(leftHold.animIndex, 0);
                }
            }
            if (rightCond) {
                if (isHoldProperty(524288)) {
                    holdFlags &= ~524288;
                } else if (isHoldProperty(2097152)) {
                    holdFlags &= ~2097152;
                    rightHold.setCurrentFrame(rightHold.animIndex, 0);
                }
            }
        }
    }

    /**
     * Pixel correction that moves the hand's zone 0 box inside the given zone of the object. It is
     * stored in intData like the correction from touchMapAmend. When the hand is larger than the
     * zone, the left and top edges win.
     */
    private void sprCDTouchAmend(CSSprite hand, CSSprite obj, int zone) {
        //this amend function is relative to map amend
        int zoneLeft = obj.drawX + obj.currentGroup.getLeft(zone),
                zoneRight = zoneLeft + obj.currentGroup.getWidth(zone) - 1,
                zoneTop = obj.drawY + obj.currentGroup.getTop(zone),
                zoneBottom = zoneTop + obj.currentGroup.getHeight(zone) - 1,
                handLeft = hand.drawX + hand.currentGroup.getLeft(0),
                handRight = handLeft + hand.currentGroup.getWidth(0) - 1,
                handTop = hand.drawY + hand.currentGroup.getTop(0),
                handBottom = handTop + hand.currentGroup.getHeight(0) - 1;
        // Only one side per axis is corrected: a hand left edge of 10 against a zone left edge of
        // 14 gives +4.
        if (handLeft < zoneLeft) {
            hand.intData[0] = zoneLeft - handLeft;
        } else if (handRight > zoneRight) {
            hand.intData[0] = zoneRight - handRight;
        } else {
            hand.intData[0] = 0;
        }
        if (handTop < zoneTop) {
            hand.intData[1] = zoneTop - handTop;
        } else if (handBottom > zoneBottom) {
            hand.intData[1] = zoneBottom - handBottom;
        } else {
            hand.intData[1] = 0;
        }
    }
    //nlp杆子的操作

    private void switchLever(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        // Lever zones 1 and 2 are both grippable; the hold bit is set only while the lever is not
        // on its last frame, and the correction prefers zone 1.
        boolean lHit1 = false,
                lHit2 = false,
                rHit1 = false,
                rHit2 = false;
        if (left) {
            lHit1 = CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 1, true);
            lHit2 = CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 2, true);
        }
        if (right) {
            rHit1 = CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 1, true);
            rHit2 = CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 2, true);
        }
        if (lHit1 || lHit2) {
            leftHold = tempSpr;
            if (tempSpr.frameIndex != tempSpr.frames[tempSpr.animIndex].length - 1) {
                holdFlags |= 0x1;
                leftHold.byteData[0] = 0;
            }
            sprCDTouchAmend(leftHand, tempSpr, lHit1 ? 1 : 2);
            leftGrabbing = true;
        }
        if (rHit1 || rHit2) {
            rightHold = tempSpr;
            if (tempSpr.frameIndex != tempSpr.frames[tempSpr.animIndex].length - 1) {
                holdFlags |= 0x2;
                rightHold.byteData[0] = 0;
            }
            sprCDTouchAmend(rightHand, tempSpr, rHit1 ? 1 : 2);
            rightGrabbing = true;
        }
    }
    //nlp转动的触碰

    private void revolving(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        // Touching zone 0 of this kind grips it and sets bit 4 or 8 for holdControl.
        if (left && CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 0, true)) {
            holdFlags |= 0x4;
            leftHold = tempSpr;
            leftGrabbing = true;
            sprCDTouchAmend(leftHand, tempSpr, 0);
        }
        if (right && CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 0, true)) {
            holdFlags |= 0x8;
            rightHold = tempSpr;
            rightGrabbing = true;
            sprCDTouchAmend(rightHand, tempSpr, 0);
        }
    }
    //标准转动的触碰

    private void movRevolving(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        // Stores the object's draw position as the baseline, alongside bit 32768 or 65536.
        if (left && CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 0, true)) {
            holdFlags |= 0x8000;
            leftHold = tempSpr;
            leftHand.shortData[0] = tempSpr.drawX;
            leftHand.shortData[1] = tempSpr.drawY;
            leftGrabbing = true;
            sprCDTouchAmend(leftHand, tempSpr, 0);
        }
        if (right && CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 0, true)) {
            holdFlags |= 0x10000;
            rightHold = tempSpr;
            rightHand.shortData[0] = tempSpr.drawX;
            rightHand.shortData[1] = tempSpr.drawY;
            rightGrabbing = true;
            sprCDTouchAmend(rightHand, tempSpr, 0);
        }
    }

    /**
     * Zone 1 wins over zone 2 for each hand. flagsHigh 0 objects use the high bits with shortData
     * baselines, which movPlayer and holdControl follow; others use bits 128 to 1024.
     */
    private void spannerAndMov(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        boolean lHit1 = false,
                lHit2 = false,
                rHit1 = false,
                rHit2 = false;
        if (left) {
            lHit1 = CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 1, true);
            lHit2 = CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 2, true);
        }
        if (right) {
            rHit1 = CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 1, true);
            rHit2 = CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 2, true);
        }
        if (lHit1 || lHit2) {
            if (lHit1) {
                holdFlags |= ((tempSpr.flagsHigh == 0) ? 262144 : 128);
                sprCDTouchAmend(leftHand, tempSpr, 1);
            } else {
                holdFlags |= ((tempSpr.flagsHigh == 0) ? 1048576 : 512);
                sprCDTouchAmend(leftHand, tempSpr, 2);
            }
            leftGrabbing = true;
            leftHold = tempSpr;
            if (tempSpr.flagsHigh == 0) {
                leftHand.shortData[0] = tempSpr.drawX;
                leftHand.shortData[1] = tempSpr.drawY;
            }
        }
        if (rHit1 || rHit2) {
            if (rHit1) {
                holdFlags |= (tempSpr.flagsHigh == 0) ? 524288 : 256;
                sprCDTouchAmend(rightHand, tempSpr, 1);
            } else {
                holdFlags |= (tempSpr.flagsHigh == 0) ? 2097152 : 1024;
                sprCDTouchAmend(rightHand, tempSpr, 2);
            }
            rightGrabbing = true;
            rightHold = tempSpr;
            if (tempSpr.flagsHigh == 0) {
                rightHand.shortData[0] = tempSpr.drawX;
                rightHand.shortData[1] = tempSpr.drawY;
            }
        }
    }
    //播放机关的触碰

    private void spriteMapFlash(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        // Grips without a hold bit, so nothing later moves the hand with this object.
        if (left && CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 0, true)) {
            leftGrabbing = true;
            sprCDTouchAmend(leftHand, tempSpr, 0);
        }
        if (right && CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 0, true)) {
            rightGrabbing = true;
            sprCDTouchAmend(rightHand, tempSpr, 0);
        }
    }
    //地图滚动块的触碰

    private void spriteMapScroll(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        // Only zone 1 can be gripped, and no hold bit is set.
        if (left && CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 1, true)) {
            leftGrabbing = true;
            sprCDTouchAmend(leftHand, tempSpr, 1);
        }
        if (right && CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 1, true)) {
            rightGrabbing = true;
            sprCDTouchAmend(rightHand, tempSpr, 1);
        }
    }
    //地图移动块的触碰

    private void spriteMapMov(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        // Flags 1 give bits 32/64, which holdControl moves first; other flags give 8192/16384.
        // The saved draw position is the baseline for movement tracking.
        if (left && CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 0, true)) {
            leftGrabbing = true;
            leftHold = tempSpr;
            leftHand.shortData[0] = tempSpr.drawX;
            leftHand.shortData[1] = tempSpr.drawY;
            holdFlags |= (tempSpr.flags == 1) ? 32 : 8192;
            sprCDTouchAmend(leftHand, tempSpr, 0);
        }
        if (right && CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 0, true)) {
            rightGrabbing = true;
            rightHold = tempSpr;
            rightHand.shortData[0] = tempSpr.drawX;
            rightHand.shortData[1] = tempSpr.drawY;
            holdFlags |= (tempSpr.flags == 1) ? 64 : 16384;
            sprCDTouchAmend(rightHand, tempSpr, 0);
        }
    }
    //石头数种子的单边触碰

    private void stoneSeed(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        // The stone template is 17 for flags 2, 21 for flags 6 and 2 otherwise; the seed goes back
        // to frame 0 with byteData[0] 20.
        int tempStoneIndex = 2;
        switch (tempSpr.flags) {
            case 2:
                tempStoneIndex = 17;
                break;
            case 6:
                tempStoneIndex = 21;
                break;
            default:
                break;
        }
        if (left && !leftStoneHeld && CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 0, true)) {
            leftStoneHeld = true;
            holdFlags |= 0x800;
            tempSpr.setCurrentFrame(tempSpr.animIndex, 0);
            tempSpr.byteData[0] = 20;
            // The new stone joins list flagsHigh - 2 with that value as its flagsHigh, so a
            // climber with flagsHigh 5 makes stones with flagsHigh 3, the value holdControl checks
            // before hitting list 4.
            acw.addSprite(flagsHigh - 2, CSACTWorld.sprites[tempStoneIndex].clone());
            leftHold = acw.spriteLists[flagsHigh - 2][acw.spriteLists[flagsHigh - 2].length - 1];
            leftHold.flagsHigh = (byte) (flagsHigh - 2);
            leftHold.flagsLow = (byte) (flagsHigh == 5 ? 9 : 5);
            leftHold.byteData[0] = 1;
            leftHold.setPos(leftHand.posX, leftHand.posY);
        }
        if (right && !rightStoneHeld && CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 0, true)) {
            rightStoneHeld = true;
            holdFlags |= 0x1000;
            tempSpr.setCurrentFrame(tempSpr.animIndex, 0);
            tempSpr.byteData[0] = 20;
            acw.addSprite(flagsHigh - 2, CSACTWorld.sprites[tempStoneIndex].clone());
            rightHold = acw.spriteLists[flagsHigh - 2][acw.spriteLists[flagsHigh - 2].length - 1];
            rightHold.flagsHigh = (byte) (flagsHigh - 2);
            rightHold.flagsLow = (byte) (flagsHigh == 5 ? 9 : 5);
            rightHold.byteData[0] = 1;
            rightHold.setPos(rightHand.posX, rightHand.posY);
        }
    }
    //飞行时砖块的接触

    private void stoneFly(CSACTWorld acw, CSSprite tempSpr, boolean left, boolean right) {
        // Catching a flying stone in zone 1 stops it and pins it to the hand; a hand already
        // carrying one cannot take another.
        if (left && !leftStoneHeld && CSACTWorld.checkSpriteContact(leftHand, 0, tempSpr, 1, true)) {
            leftStoneHeld = true;
            holdFlags |= 0x800;
            tempSpr.speedX = 0;
            tempSpr.speedY = 0;
            leftHold = tempSpr;
            leftHold.byteData[0] = 1;
            leftHold.setPos(leftHand.posX, leftHand.posY);
        }
        if (right && !rightStoneHeld && CSACTWorld.checkSpriteContact(rightHand, 0, tempSpr, 1, true)) {
            rightStoneHeld = true;
            holdFlags |= 0x1000;
            tempSpr.speedX = 0;
            tempSpr.speedY = 0;
            rightHold = tempSpr;
            rightHold.byteData[0] = 1;
            rightHold.setPos(rightHand.posX, rightHand.posY);
        }
    }
//绘图函数（绘制手和屁股）

    public final void render(Graphics g, int x, int y) {
        // Cupules and hands are drawn behind the body and the arse in front of it.
        leftCupule.render(g, x, y);
        rightCupule.render(g, x, y);
        leftHand.render(g, x, y);
        rightHand.render(g, x, y);
        super.render(g, x, y);
        arse.render(g, x, y);
    }
//复制

    public final Climber clone(CSACTWorld acw) {
        // Limbs and cupules are cloned too, so the copy never shares them with this climber; it is
        // added to list 4.
        Climber retC = new Climber();
        this.copyTo(retC);
        retC.leftHand = this.leftHand.clone();
        retC.rightHand = this.rightHand.clone();
        retC.arse = this.arse.clone();
        retC.leftCupule = this.leftCupule.clone();
        retC.rightCupule = this.rightCupule.clone();
        acw.addSprite(4, retC);
        return retC;
    }
}
