package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Script side of the engine: the cache of parsed scripts (ScriptLoader by path), the named command handlers
 * ("main", "map", "event", ...) and the live sessions that tick() runs once a frame.
 * A session is live from goTo(label) until it ends (END, an error) or is stopped (activate, clearAll, loadWorldAlt).
 */
public class ResourceLoader {
    private static ResourceLoader instance;
    private static Hashtable scripts = new Hashtable();
    static int tickCount;
    private Hashtable handlers = new Hashtable();
    private Vector sessions = new Vector();

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public void register(Object handler, String name) {
        if (handler == null) {
            this.handlers.remove(name);
        } else {
            this.handlers.put(name, handler);
        }
    }

    public Object getHandler(String name) {
        return this.handlers.get(name);
    }

    // the cached script of this path; parsed on first use (cached before parsing, scripts name each other)
    public static ScriptLoader load(String path) {
        ScriptLoader script = (ScriptLoader) scripts.get(path);
        if (script == null) {
            script = new ScriptLoader();
            scripts.put(path, script);
            try {
                script.loadFromResource(path);
            } catch (RuntimeException e) {
                System.out.println("脚本" + path + "没有找到");
            }
        }
        return script;
    }

    // a new session of the script at path ("/sm/logo.s"); it runs once entered by goTo
    public GameWorld loadWorld(String path, MessageHandler handler) {
        return load(path).createSession(handler);
    }

    // as loadWorld, but first stops the live sessions of the same script (one menu session at a time)
    public GameWorld loadWorldAlt(String path, MessageHandler handler) {
        for (int i = this.sessions.size() - 1; i >= 0; i--) {
            GameWorld world = (GameWorld) this.sessions.elementAt(i);
            if (path.equals(world.scriptPath)) {
                world.live = false;
                this.sessions.removeElementAt(i);
            }
        }
        return this.loadWorld(path, handler);
    }

    void enter(GameWorld world) {
        world.readyTick = tickCount;
        if (!world.live) {
            world.live = true;
            this.sessions.addElement(world);
        }
    }

    void leave(GameWorld world) {
        world.live = false;
        this.sessions.removeElement(world);
    }

    // once a frame: runs each session that is live, not suspended and was entered/resumed before this tick
    public void tick() {
        tickCount++;
        GameWorld[] list = new GameWorld[this.sessions.size()];
        this.sessions.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            GameWorld world = list[i];
            if (world.live && !world.suspended && world.readyTick < tickCount) {
                world.step();
            }
        }
    }

    // keep only this session running (script command main.clearScript)
    public static void activate(GameWorld world) {
        Vector list = getInstance().sessions;
        for (int i = list.size() - 1; i >= 0; i--) {
            GameWorld other = (GameWorld) list.elementAt(i);
            if (other != world) {
                other.live = false;
                list.removeElementAt(i);
            }
        }
    }

    // stop every session
    public static void clearAll() {
        Vector list = getInstance().sessions;
        for (int i = 0; i < list.size(); i++) {
            ((GameWorld) list.elementAt(i)).live = false;
        }
        list.removeAllElements();
    }
}
