package unnamed;

import java.util.Vector;

/**
 * One running session of a compiled script (created by ScriptLoader.createSession).
 * <p>
 * Where the code lives in the .s file (written by tools/mkscripts.py):
 * clips: one clip "code" whose single chunk is the bytecode; frameCount = its length in bytes;
 * entries: every source label with its byte offset in the code;
 * labels[]: command names, "handler.cmd" (handler registered in ResourceLoader) or a bare "cmd" (the session's own handler);
 * texts[]: string literals; strings[]: scripts named by "use" (preloaded).
 * <p>
 * Instructions (one opcode byte, int operands big-endian):
 * 0 END; 1 PUSHI value; 2 PUSHS textIndex; 3 CALL labelIndex; 4 JMP pc;
 * 5 JIF rel value pc: pops an int x and jumps when "x rel value" (rel byte: 0 ==, 1 !=, 2 &lt;, 3 &lt;=, 4 &gt;, 5 &gt;=);
 * 6 WAIT: ends this frame's run, goes on at the next tick.
 * <p>
 * goTo(label) enters the session; it starts running at the next ResourceLoader.tick(). A tick runs instructions
 * until END, WAIT or a command suspends the session with setFinished(false); setFinished(true) lets it go on from
 * the next tick. goTo from a command of the running session itself jumps there at once.
 */
public class GameWorld {
    public String scriptPath;
    public int mode;
    public int frameCount;
    private MessageHandler handler;
    private ScriptLoader loader;
    private byte[] code;
    private int pc;
    private Vector stack = new Vector();
    boolean live;
    boolean suspended;
    int readyTick;

    public GameWorld(MessageHandler handler) {
        this.handler = handler;
    }

    public void init() {
        this.loader = ResourceLoader.load(this.scriptPath);
        this.code = null;
        if (this.loader != null && this.loader.clips != null) {
            int index = this.loader.indexOfClip("code");
            if (index >= 0 && this.loader.clips[index].chunks.length > 0) {
                this.code = this.loader.clips[index].chunks[0];
            }
        }
        this.pc = 0;
        this.live = false;
        this.suspended = false;
    }

    public void goTo(String label) {
        int target = -1;
        if (this.code != null && this.loader.entries != null) {
            target = this.loader.indexOfEntry(label);
        }
        if (target < 0) {
            System.out.println("脚本" + this.scriptPath + "没有入口" + label);
            return;
        }
        this.pc = target;
        this.stack.removeAllElements();
        this.suspended = false;
        ResourceLoader.getInstance().enter(this);
    }

    public void setFinished(boolean running) {
        if (!running) {
            this.suspended = true;
        } else if (this.suspended) {
            this.suspended = false;
            this.readyTick = ResourceLoader.tickCount;
        }
    }

    // run until END, WAIT, a suspending command or a stop (called by ResourceLoader.tick)
    void step() {
        try {
            while (this.live && !this.suspended) {
                if (this.pc < 0 || this.pc >= this.frameCount) {
                    ResourceLoader.getInstance().leave(this);
                    return;
                }
                int op = this.code[this.pc++];
                if (op == 1) {
                    this.stack.addElement(new Integer(this.nextCodeInt()));
                } else if (op == 2) {
                    this.stack.addElement(this.loader.texts[this.nextCodeInt()]);
                } else if (op == 3) {
                    this.call(this.loader.labels[this.nextCodeInt()]);
                } else if (op == 4) {
                    this.pc = this.nextCodeInt();
                } else if (op == 5) {
                    int rel = this.code[this.pc++];
                    int value = this.nextCodeInt();
                    int target = this.nextCodeInt();
                    int x = this.readInt();
                    if (rel == 0 ? x == value : rel == 1 ? x != value : rel == 2 ? x < value
                            : rel == 3 ? x <= value : rel == 4 ? x > value : x >= value) {
                        this.pc = target;
                    }
                } else if (op == 6) {
                    return;
                } else {
                    ResourceLoader.getInstance().leave(this);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("脚本" + this.scriptPath + "出错 pc=" + this.pc);
            e.printStackTrace();
            ResourceLoader.getInstance().leave(this);
        }
    }

    private int nextCodeInt() {
        int value = ((this.code[this.pc] & 0xFF) << 24) | ((this.code[this.pc + 1] & 0xFF) << 16)
                | ((this.code[this.pc + 2] & 0xFF) << 8) | (this.code[this.pc + 3] & 0xFF);
        this.pc += 4;
        return value;
    }

    private void call(String name) {
        MessageHandler target = this.handler;
        String cmd = name;
        int dot = name.indexOf('.');
        if (dot >= 0) {
            target = (MessageHandler) ResourceLoader.getInstance().getHandler(name.substring(0, dot));
            cmd = name.substring(dot + 1);
        }
        if (target == null) {
            System.out.println("脚本命令" + name + "没有处理者");
            return;
        }
        target.handle(this, cmd);
    }

    private Object pop() {
        int size = this.stack.size();
        if (size == 0) {
            System.out.println("脚本" + this.scriptPath + "参数不足 pc=" + this.pc);
            return null;
        }
        Object value = this.stack.elementAt(size - 1);
        this.stack.removeElementAt(size - 1);
        return value;
    }

    public int readInt() {
        Object value = this.pop();
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    public String readString() {
        Object value = this.pop();
        return value == null ? "" : value.toString();
    }

    public boolean readBoolean() {
        return this.readInt() != 0;
    }

    public void writeInt(int value) {
        this.stack.addElement(new Integer(value));
    }

    public void writeBoolean(boolean value) {
        this.stack.addElement(new Integer(value ? 1 : 0));
    }

    public void writeString(String value) {
        this.stack.addElement(value);
    }

    // the script name argument of temp.callScript ("sm/xxx" for /sm/xxx.s)
    public String getScriptName() {
        return this.readString();
    }
}
