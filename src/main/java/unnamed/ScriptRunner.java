/*
 * Runs nested scripts like calls: a callScript message opens the named script world, records a
 * link back to the caller on a stack and starts it at its main label, and returnScript pops the
 * newest link and marks that caller finished.
 */
package unnamed;

import java.util.Vector;

public class ScriptRunner implements MessageHandler
{

    /**
     * Shared by all instances; each constructor call replaces it, dropping any pending links.
     */
    public static Vector stack;

    public ScriptRunner()
    {
        stack = new Vector();
    }

    public Link pop()
    {
        int length = stack.size();
        if(length < 1)
        {
            return null;
        } else
        {
            Debug.log("Temp length :" + length);
            Link oldTop = (Link)stack.elementAt(length - 1);
            stack.removeElementAt(length - 1);
            return oldTop;
        }
    }

    public void push(Link link)
    {
        if(link == null)
        {
            System.out.print("addTemp() null");
            return;
        } else
        {
            stack.addElement(link);
            return;
        }
    }

    public void handle(GameWorld game, String message)
    {
        Debug.log(message);
        if(message.equals("callScript"))
        {
            String name = game.getScriptName();
            // The caller stays unfinished until the matching returnScript pops this link.
            game.setFinished(false);
            Link link = new Link();
            link.source = game;
            link.target = Engine.openWorld("/" + name + ".s", link);
            push(link);
            link.target.goTo("main");
        } else
        if(message.equals("returnScript"))
        {
            Link link = pop();
            if(link != null)
                link.source.setFinished(true);
        }
    }

}
