// Stands in for com.google.firebase.FirebaseApp (obfuscated members).
package F1;

public class g_2 {
    public String b_2;

    public void a() {
    }

    public String e() {
        return "";
    }
}
