/*
 * Drives a map monster through a small state machine run from animate(). In state 0 it wanders
 * near its home tile or steps toward the map focus; in state 2 it slides toward the pixel target
 * set by that step; in state 3 it waits, then snaps back home. Each step updates tileX or tileY
 * first and sets a pixel target, and moveToTarget returns to state 0 on arrival, so the monster
 * moves one tile per cycle. resetIdle and initAi switch states from outside, and handle reacts to
 * world script commands.
 */
package unnamed;

public class MonsterAi extends Walker
{
    public int stepSize;
    public int attackRange;
    public int leftReach;
    public int rightReach;
    public int upReach;
    public int downReach;
    public int minX2; 
    public int maxX2; 
    public int minY2; 
    public int maxY2;
    /**
     * Counts ticks spent in state 3 toward idleLimit.
     */
    private int idleTicks;
    private int idleLimit;
    public int tileX;
    public int tileY;
    /**
     * Pixel position restored by waitAndReturn and used as the centre for updateBounds.
     */
    public int pixelX;
    public int pixelY;
    public int homeX;
    public int homeY;
    /**
     * Threshold compared against a roll from Utils.randomBetween(0, 100); a wander step is only
     * considered when the roll does not exceed it.
     */
    public int chaseChance;
    Resources map;

    public MonsterAi(Resources map)
    {
        stepSize=1;
        attackRange=4;
        leftReach=1;
        rightReach=1;
        upReach=1;
        downReach=1;
        idleLimit=400;
        chaseChance=10;
        this.map = map;
    }

    /**
     * Per-frame update; states without a case, including 22 set by toDead, only advance the
     * animation.
     */
    public void animate()
    {
        if(getAnimation() != null)
            getAnimation().update();
        switch(state)
        {
        default:
            break;

        case 0:
            if(isIdle())
                chasePlayer();
            break;

        case 2:
            if(isIdle())
                moveToTarget();
            break;

        case 3:
            waitAndReturn();
            break;
        }
    }

    public boolean canMoveTo(int targetX, int targetY)
    {
        return map.canStepOn(targetX, targetY);
    }

    /**
     * Picks the next one-tile step. The monster tracks the focus when map.isNotFlying() is true
     * and the focus lies within 3 tiles on both axes, a 7 by 7 square around it; otherwise it
     * wanders.
     */
    public void chasePlayer()
    {
        // 玩家不在附近时在出生点周围随机走动，否则向玩家靠近
        if(!map.isNotFlying() || map.getFocusX() < tileX - 3 || map.getFocusX() > tileX + 3 || map.getFocusY() < tileY - 3 || map.getFocusY() > tileY + 3)
        {
            // Wandering only happens within one tile of home on each axis; a monster farther out
            // takes no wander step.
            if(tileX < homeX + 2 && tileX > homeX - 2 && tileY > homeY - 2 && tileY < homeY + 2)
            {
                if(Utils.randomBetween(0, 100) > chaseChance)
                    return;
                // A blocked direction, or one that would reach two tiles from home, only sets the
                // facing and takes no step.
                switch(Utils.randomBetween(0, 3))
                {
                case 0:
                    if(canMoveTo(tileX, tileY + 1))
                    {
                        setDirection(4);
                        if(tileY + 1 >= homeY + 2)
                        {
                            return;
                        } else
                        {
                            tileY++;
                            // The target pixel is the tile origin plus offsets of 8 and 16; with
                            // 16-pixel tiles, tile (3, 5) gives (56, 96).
                            setTarget(tileX * tileWidth + 8, tileY * tileHeight + 16);
                            setMoveSpeed(1, 1);
                            setState(2);
                            return;
                        }
                    }
                    break;

                case 1:
                    if(canMoveTo(tileX - 1, tileY))
                    {
                        setDirection(5);
                        if(tileX - 1 <= homeX - 2)
                        {
                            return;
                        } else
                        {
                            tileX--;
                            setTarget(tileX * tileWidth + 8, tileY * tileHeight + 16);
                            setMoveSpeed(1, 1);
                            setState(2);
                            return;
                        }
                    }
                    break;

                case 2:
                    if(canMoveTo(tileX, tileY - 1))
                    {
                        setDirection(6);
                        if(tileY - 1 <= homeY - 2)
                        {
                            return;
                        } else
                        {
                            tileY--;
                            setTarget(tileX * tileWidth + 8, tileY * tileHeight + 16);
                            setMoveSpeed(1, 1);
                            setState(2);
                            return;
                        }
                    }
                    break;

                case 3:
                    if(canMoveTo(tileX + 1, tileY))
                    {
                        setDirection(7);
                        if(tileX + 1 >= homeX + 2)
                        {
                            return;
                        } else
                        {
                            tileX++;
                            setTarget(tileX * tileWidth + 8, tileY * tileHeight + 16);
                            setMoveSpeed(1, 1);
                            setState(2);
                            return;
                        }
                    }
                    break;
                }
            }
        } else
        {
            // Tracking closes the X gap first, then Y, one axis per call, at attackRange pixels
            // per frame instead of 1. If the chosen direction is blocked, the monster does not
            // move on that call.
            if(map.getFocusX() > tileX)
            {
                if(canMoveTo(tileX + 1, tileY))
                {
                    setDirection(7);
                    tileX++;
                    setTarget(tileX * tileWidth + 8, tileY * tileHeight + 16);
                    setMoveSpeed(attackRange, attackRange);
                    setState(2);
                }
                return;
            }
            if(map.getFocusX() < tileX)
            {
                if(canMoveTo(tileX - 1, tileY))
                {
                    setDirection(5);
                    tileX--;
                    setTarget(tileX * tileWidth + 8, tileY * tileHeight + 16);
                    setMoveSpeed(attackRange, attackRange);
                    setState(2);
                }
                return;
            }
            if(map.getFocusY() > tileY)
            {
                if(canMoveTo(tileX, tileY + 1))
                {
                    setDirection(4);
                    tileY++;
                    setTarget(tileX * tileWidth + 8, tileY * tileHeight + 16);
                    setMoveSpeed(attackRange, attackRange);
                    setState(2);
                }
                return;
            }
            if(map.getFocusY() < tileY && canMoveTo(tileX, tileY - 1))
            {
                setDirection(6);
                tileY--;
                setTarget(tileX * tileWidth + 8, tileY * tileHeight + 16);
                setMoveSpeed(attackRange, attackRange);
                setState(2);
            }
        }
    }

    public void resetIdle()
    {
        setState(3);
        idleTicks = 0;
    }

    /**
     * Moves at most the move speed per axis, clamped with min and max so it never passes the
     * target. Arrival is detected only on the next call, which then sets state 0.
     */
    public void moveToTarget()
    {
        if(getX()== getTargetX() && getY() == getTargetY())
        {
            setState(0);
            return;
        }
        if(getX() > getTargetX())
            setPosition(Math.max(getX() - getMoveSpeedX(), getTargetX()), getY());
        else
        if(getX() < getTargetX())
            setPosition(Math.min(getX() + getMoveSpeedX(), getTargetX()), getY());
        if(getY() < getTargetY())
            setPosition(getX(), Math.min(getY() + getMoveSpeedY(), getTargetY()));
        else
        if(getY() > getTargetY())
            setPosition(getX(), Math.max(getY() - getMoveSpeedY(), getTargetY()));
    }

    /**
     * After more than idleLimit calls (401 with the default), teleports to the home tile and the
     * stored pixel position and resumes state 0.
     */
    public void waitAndReturn()
    {
        idleTicks++;
        if(idleTicks > idleLimit)
        {
            setReturning(true);
            tileX = homeX;
            tileY = homeY;
            setPosition(pixelX, pixelY);
            setState(0);
        }
    }

    /**
     * Box around the stored pixel position, extended by each reach value; with reaches of 1 it
     * spans 3 pixels per axis.
     */
    public void updateBounds()
    {
        minX2 = pixelX - leftReach;
        maxX2 = pixelX + rightReach;
        minY2 = pixelY - upReach;
        maxY2 = pixelY + downReach;
    }

    // 出生后开始巡逛：目标即当前位置，计算活动范围
    public void initAi()
    {
        // The target equals the current position, so no movement is pending when state 0 begins.
        setTarget(getX(), getY());
        updateBounds();
        setState(0);
    }

    public void handle(GameWorld world, String handleType)
    {
        super.handle(world, handleType);
        if(handleType.equals("setMoveRect"))
        {
            // Reads four ints from the world and discards them.
            world.readInt();
            world.readInt();
            world.readInt();
            world.readInt();
        } else
        if(handleType.equals("toDead"))
			setState(22);
        else
		if(handleType.equals("setFightScript"))
        {
        	
        }
    }
}
