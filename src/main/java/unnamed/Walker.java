package unnamed;

/**
 * 会走动的地图角色（NPC；主角 Npc 与怪物 MonsterAi 的基类）：按路线行走、等待、随机闲逛。
 * <p>
 * 路线字符串（setRoute(String)）：依次执行的指令，每条一个字母，后面可跟十进制次数（缺省 1）；
 * 其他字符（空格、逗号等）忽略。
 * <pre>
 *   U D L R   向上/下/左/右走一格，次数 = 格数（行走朝向 6/4/5/7）
 *   u d l r   原地转向上/下/左/右（站立朝向 2/0/1/3）
 *   W         等待，次数 = 帧数
 *   例 "R3D2uW30L"：右 3 格、下 2 格、面朝上、等 30 帧、左 1 格。
 * </pre>
 * 路线不检查碰撞。走完后回到站立朝向；若 isNeedsCommand() 且有 setWaitingScript 的脚本，
 * 以 setFinished(true) 让该脚本继续。setWaitTicks(n) 让角色先等 n 帧再动。
 * 移动速度 setMoveSpeed 以 1/1000 像素每帧计（4000 = 每帧 4 像素）；
 * MonsterAi 自己按像素每帧使用同一个值。
 * </p>
 */
public class Walker extends Actor {

	/** 怪物 AI 的状态（MonsterAi 使用）。 */
	public int state;

	/** 正在按路线行走（主角此时不受按键控制）。 */
	public boolean moving;

	private String route;

	private int routeIndex;

	private char command;

	private int stepsLeft;

	private int waitTicks;

	private boolean needsCommand;

	private GameWorld waitingScript;

	private boolean wandering;

	private boolean wanderHomeSet;

	private int wanderHomeX;

	private int wanderHomeY;

	private int speedX = 2000;

	private int speedY = 2000;

	private int targetX;

	private int targetY;

	private boolean stepping;

	private boolean returning;

	/** 本帧要走的像素与不足一像素的余量（1/1000 像素）。 */
	protected int stepX;

	protected int stepY;

	protected int restX;

	protected int restY;

	public void animate() {
		super.animate();
		// While a step is in progress, waits, routes and wandering are skipped, so each step
		// always finishes before the next command.
		if (stepping) {
			moveStep();
			applyStep();
			stepping = !isArrived();
			return;
		}
		if (waitTicks > 0) {
			waitTicks--;
			return;
		}
		if (route != null) {
			followRoute();
		} else if (wandering) {
			wander();
		}
	}

	/** 设置路线（格式见类说明），从头执行。 */
	public void setRoute(String route) {
		this.route = route;
		routeIndex = 0;
		stepsLeft = 0;
		moving = route != null;
	}

	private void followRoute() {
		if (stepsLeft == 0) {
			if (routeIndex >= route.length()) {
				endRoute();
				return;
			}
			command = route.charAt(routeIndex++);
			// For example, "W30" reads command W with count 30.
			while (routeIndex < route.length() && route.charAt(routeIndex) >= '0' && route.charAt(routeIndex) <= '9') {
				stepsLeft = stepsLeft * 10 + route.charAt(routeIndex++) - '0';
			}
			// A missing count or an explicit 0 both run the command once.
			if (stepsLeft == 0) {
				stepsLeft = 1;
			}
		}
		// Each frame takes one unit, so "u3" spends three frames turning up and "R2" two steps.
		stepsLeft--;
		switch (command) {
		case 'U':
			step(0, -1, 6);
			break;
		case 'D':
			step(0, 1, 4);
			break;
		case 'L':
			step(-1, 0, 5);
			break;
		case 'R':
			step(1, 0, 7);
			break;
		case 'u':
			setDirection(2);
			break;
		case 'd':
			setDirection(0);
			break;
		case 'l':
			setDirection(1);
			break;
		case 'r':
			setDirection(3);
			break;
		case 'W':
			// The count was already decremented, so +1 restores it. "W30" sets 30 ticks, which are
			// counted down on the following frames.
			waitTicks = stepsLeft + 1;
			stepsLeft = 0;
			break;
		default:
			// An ignored character still costs a frame. Digits after it are read as its count and
			// dropped, so ",3" does nothing.
			stepsLeft = 0;
			break;
		}
	}

	private void endRoute() {
		route = null;
		routeIndex = 0;
		moving = false;
		standStill();
		// The script is cleared before it is resumed, so it is resumed only once.
		if (needsCommand && waitingScript != null) {
			GameWorld world = waitingScript;
			waitingScript = null;
			world.setFinished(true);
		}
	}

	/** 开始走一格：更新所在图块，以当前速度走向相邻图块的脚底点。 */
	private void step(int dx, int dy, int walkDirection) {
		setDirection(walkDirection);
		// The tile moves to the destination at the start of the step, so collision and focus
		// checks see where the walker is going.
		setTile(getTileX() + dx, getTileY() + dy);
		setTarget(getX() + dx * tileWidth, getY() + dy * tileHeight);
		// Each step starts with no leftover fraction from the previous one.
		restX = 0;
		restY = 0;
		stepping = true;
		// The first movement happens in the same frame the step starts.
		moveStep();
		applyStep();
		stepping = !isArrived();
	}

	/** 停步：行走朝向 4-7 回到站立朝向 0-3。 */
	public void standStill() {
		if (getDirection() >= 4) {
			setDirection(getDirection() - 4);
		}
	}

	/** 闲逛：偶尔向随机方向走一格（可站立、无人，且不离开起点两格）。 */
	private void wander() {
		if (!wanderHomeSet) {
			wanderHomeX = getTileX();
			wanderHomeY = getTileY();
			wanderHomeSet = true;
		}
		standStill();
		// Only results below 2 of randomBelow(100) try a step; all others leave the walker
		// standing.
		if (Utils.randomBelow(100) >= 2) {
			return;
		}
		// Face 0-3 is down, left, up, right, the same order as the standing directions, so face +
		// 4 is the walk direction.
		int face = Utils.randomBelow(4);
		int dx = face == 1 ? -1 : face == 3 ? 1 : 0;
		int dy = face == 0 ? 1 : face == 2 ? -1 : 0;
		int x = getTileX() + dx;
		int y = getTileY() + dy;
		Resources map = Resources.getInstance();
		// The walker turns even when the step is refused.
		setDirection(face);
		// The range is checked per axis, so corner tiles two away on both axes are allowed.
		if (Math.abs(x - wanderHomeX) <= 2 && Math.abs(y - wanderHomeY) <= 2 && map.canStandAt(x, y)
				&& (x != map.getFocusX() || y != map.getFocusY())) {
			step(dx, dy, face + 4);
		}
	}

	/** 按速度算出本帧朝目标走的像素（余量累积）。 */
	public void moveStep() {
		restX += speedX;
		restY += speedY;
		// Movement is clamped to the remaining distance and never overshoots. At speed 3000 over
		// 16 pixels it moves 3 per frame, then 1 on the last frame.
		int dx = Math.min(restX / 1000, Math.abs(targetX - getX()));
		int dy = Math.min(restY / 1000, Math.abs(targetY - getY()));
		// The fraction carries over. At speed 1500 the frames move 1, 2, 1, 2 pixels.
		restX %= 1000;
		restY %= 1000;
		stepX = targetX < getX() ? -dx : dx;
		stepY = targetY < getY() ? -dy : dy;
	}

	/** 走出本帧的一步。 */
	public void applyStep() {
		setPosition(getX() + stepX, getY() + stepY);
		stepX = 0;
		stepY = 0;
	}

	/** 已到达目标点。 */
	public boolean isArrived() {
		return getX() == targetX && getY() == targetY;
	}

	/** 没有路线、也不在等待。 */
	public boolean isIdle() {
		// This ignores a step in progress and wandering.
		return route == null && waitTicks == 0;
	}

	public void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	public int getTargetX() {
		return targetX;
	}

	public int getTargetY() {
		return targetY;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setMoveSpeed(int speedX, int speedY) {
		this.speedX = speedX;
		this.speedY = speedY;
	}

	public int getMoveSpeedX() {
		return speedX;
	}

	public int getMoveSpeedY() {
		return speedY;
	}

	public void setReturning(boolean returning) {
		this.returning = returning;
	}

	public boolean isReturning() {
		return returning;
	}

	public void setWaitTicks(int ticks) {
		waitTicks = ticks;
	}

	public int getWaitTicks() {
		return waitTicks;
	}

	public int getRouteIndex() {
		return routeIndex;
	}

	public void setRouteIndex(int index) {
		routeIndex = index;
	}

	/** 新路线是否要让脚本等它走完；同时丢开上一条路线等待的脚本。 */
	public void setNeedsCommand(boolean needsCommand) {
		this.needsCommand = needsCommand;
		// A route started after this will not resume the script that waited on the previous route.
		waitingScript = null;
	}

	/** 只恢复标志（读档用）。 */
	public void setNeedsCommandState(boolean needsCommand) {
		this.needsCommand = needsCommand;
	}

	public boolean isNeedsCommand() {
		return needsCommand;
	}

	/** 路线走完时要继续的脚本。 */
	public void setWaitingScript(GameWorld world) {
		waitingScript = world;
	}

	/** 开始闲逛，以当前所在图块为中心。 */
	public void startWander() {
		wandering = true;
		wanderHomeSet = false;
	}

	/** 停止闲逛（正在走的一格会走完）。 */
	public void stopWander() {
		wandering = false;
		standStill();
	}

	public boolean isWandering() {
		return wandering;
	}

	/** 只恢复标志（读档用）。 */
	public void setWandering(boolean wandering) {
		this.wandering = wandering;
	}
}
