package com.inet.cache.shutdown;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: runs registered tasks when the server shuts down (when the Java VM ends).
 */
public class ShutdownManager
{

    private static final List<Runnable> TASKS = new CopyOnWriteArrayList<>();

    static
    {
        Runtime.getRuntime().addShutdownHook( new Thread( ShutdownManager::runAll, "ShutdownManager" ) );
    }

    /**
     * Adds a task to run on shutdown.
     * @param task the task
     */
    public static void add( Runnable task )
    {
        TASKS.add( task );
    }

    /**
     * Runs the tasks now, as the host does when it shuts down ({@code Host.stop()}); they run again when the Java VM
     * ends.
     */
    public static void shutdown()
    {
        runAll();
    }

    /**
     * Runs the tasks; one that fails does not stop the others.
     */
    private static void runAll()
    {
        for( Runnable task : TASKS )
        {
            try
            {
                task.run();
            }
            catch( RuntimeException e )
            {
                e.printStackTrace();
            }
        }
    }
}
