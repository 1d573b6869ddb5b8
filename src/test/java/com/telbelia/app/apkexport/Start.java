/*
 * Fills the simulated device with three apps, launches the app, then prints the title label and
 * each shown name indented by two spaces.
 */
package com.telbelia.app.apkexport;

import org.junit.Test;

/**
 * The start, not a test: `mvn -q test -Dtest=Start` launches the app under Robolectric, on a device that holds three
 * example apps, and prints what the screen shows.
 */
public class Start extends AppTestBase
{
    @Test
    public void start() throws Exception
    {
        installApp("com.example.calculator", "Calculator", 0, true, true);
        installApp("com.example.camera", "Camera", 0, true, true);
        installApp("org.example.notes", "Notes", 0, true, true);
        launch();

        // The title is read from the main activity's decor view, so launch() must run first.
        System.out.println(text(main.getWindow().getDecorView(), R.id.title_label));
        for (String name : shownNames())
            System.out.println("  " + name);
    }
}
