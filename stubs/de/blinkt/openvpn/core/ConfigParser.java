// Stand-in for the OpenVPN client engine's .ovpn parser: directives, inline <tag> blocks and the
// first `remote host [port [proto]]` (proto is not used); not the real engine.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<String[]>> mOptions = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            String[] args = line.split("\\s+");
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                while (!("</" + tag + ">").equals(line = br.readLine())) {
                    if (line == null)
                        throw new ConfigParseError("No closing tag for <" + tag + ">");
                    body.append(line).append('\n');
                }
                args = new String[]{tag, body.toString()};
            }
            mOptions.computeIfAbsent(args[0], k -> new ArrayList<>()).add(args);
        }
    }

    /**
     * Only the first remote's host and port reach the profile, unlike the engine's parser, which
     * also maps directives such as ca, cert and auth-user-pass into profile settings.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<String[]> remotes = mOptions.get("remote");
        if (remotes == null || remotes.get(0).length < 2)
            throw new ConfigParseError("No remote in the profile");
        String[] remote = remotes.get(0);
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        if (remote.length > 2)
            profile.mServerPort = remote[2];
        return profile;
    }
}
