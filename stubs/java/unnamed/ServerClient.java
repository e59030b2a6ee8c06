// Stand-in for the push module's server client, which is not part of the project's code: there is
// no push server here, so registering a user with it does nothing.
package unnamed;

import android.content.Context;

public class ServerClient {

    public static void notifyServer(Context context, String user, String password) {
    }
}
