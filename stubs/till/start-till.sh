#!/usr/bin/env bash
# Starts the stand-in for another till (posstub.OtherTillStub) in its own network namespace
# "postill" at 10.213.0.2, joined to this machine (10.213.0.1) by a veth pair, so that it can hold
# the discovery (UDP 8880) and cart (TCP 9990) ports that the app holds here. Needs root and
# iproute2; the build must have run (target/test-classes, target/test-classpath.txt).
set -euo pipefail
cd "$(dirname "$0")/../.."
if ! ip netns list | grep -qw postill; then
  ip netns add postill
  ip link add veth-pos type veth peer name veth-till
  ip link set veth-till netns postill
  ip addr add 10.213.0.1/24 broadcast 10.213.0.255 dev veth-pos
  ip link set veth-pos up
  ip netns exec postill ip addr add 10.213.0.2/24 broadcast 10.213.0.255 dev veth-till
  ip netns exec postill ip link set veth-till up
  ip netns exec postill ip link set lo up
fi
exec ip netns exec postill java -Djdk.net.hosts.file=stubs/till/hosts \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" posstub.OtherTillStub "$@"
