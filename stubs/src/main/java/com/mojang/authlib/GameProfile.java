// Stand-in for Mojang's authlib GameProfile: not the real class.
package com.mojang.authlib;

import java.util.UUID;

/// A player's account: id and name.
public record GameProfile(UUID id, String name) {
}
