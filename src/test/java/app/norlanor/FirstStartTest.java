package app.norlanor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest extends AppTestBase {
    @Test
    public void mainScreenOpens() {
        MainActivity main = launch().get();
        assertTrue(waitFor(() -> texts(main.getWindow().getDecorView()).contains("Отключено")));
    }
}
