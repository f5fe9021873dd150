#!/usr/bin/env bash
# Two devices that find each other (README, "Two devices on a network of their own").
# Each host runs in a network namespace made for this run; a veth pair joins the two, with the
# addresses 10.99.0.1 and 10.99.0.2 inside the namespaces only. Nothing is added to the machine's
# own interfaces, and the namespaces are deleted at the end. Needs root (ip netns) and python3.
set -euo pipefail
cd "$(dirname "$0")"
A=display-a-$$ B=display-b-$$
run=$(mktemp -d)
cleanup() { ip netns del "$A" 2>/dev/null || true; ip netns del "$B" 2>/dev/null || true; }
trap cleanup EXIT
ip netns add "$A"
ip netns add "$B"
ip link add veth-a netns "$A" type veth peer name veth-b netns "$B"
ip -n "$A" addr add 10.99.0.1/24 brd + dev veth-a
ip -n "$B" addr add 10.99.0.2/24 brd + dev veth-b
for ns in "$A" "$B"; do ip -n "$ns" link set lo up; done
ip -n "$A" link set veth-a up
ip -n "$B" link set veth-b up

# device NAME NETNS ANDROID_ID IFACE: a host of its own (its ANDROID_ID gives it its own SCID) that announces on
# IFACE, fed through a fifo
device() {
  mkfifo "$run/$1.in"
  HOST_JAVA_OPTS="-Dhost.android_id=$3 -Dhost.interface=$4" ip netns exec "$2" ./start.sh <"$run/$1.in" >"$run/$1.log" 2>&1 &
  exec {fd}>"$run/$1.in"
  eval "$1=$fd"
  until grep -q '^host: ready' "$run/$1.log"; do sleep 1; done
}
device a "$A" 0123456789abcdef veth-a
device b "$B" fedcba9876543210 veth-b
for fd in $a $b; do
  printf '%s\n' "start StateMachineService" "start UDPReceiverService" "start UDPBroadcastService" "start TCPCommandService" >&$fd
done

# ask NETNS ADDRESS HEX: one request to a peer's TCP port 22333 and its reply
ask() {
  ip netns exec "$1" python3 - "$2" "$3" <<'EOF'
import socket, sys, json
s = socket.create_connection((sys.argv[1], 22333), timeout=5)
s.sendall(bytes.fromhex(sys.argv[2]))
f = s.makefile('rb')
t = int.from_bytes(f.read(2), 'big'); n = f.read(1)[0]
if n & 0x80: n = int.from_bytes(f.read(n & 0x7f), 'big')
v = f.read(n)
if t == 0x2021: print('  reply 0x2021', json.loads(v))
else: print('  reply 0x%04X: %d device(s)' % (t, len(v) // 13), [(v[i:i+12].decode(), v[i+12]) for i in range(0, len(v), 13)])
EOF
}
sleep "${SETTLE_S:-30}"
echo "A (10.99.0.1) asks B for its status (20 20 00) and the devices it counts (20 AF 00):"
ask "$A" 10.99.0.2 202000
ask "$A" 10.99.0.2 20af00
echo "B (10.99.0.2) asks A for the devices it counts:"
ask "$B" 10.99.0.1 20af00
echo "B leaves: its host quits and its link goes down"
echo quit >&$b
ip -n "$B" link set veth-b down
sleep 16
echo "A, 16 s later, lists B as stale (flags: 1 ack, 2 ping, 4 status):"
ask "$A" 127.0.0.1 20af00
sleep 20
echo "A, 36 s later, has dropped B:"
ask "$A" 127.0.0.1 20af00
echo quit >&$a
wait
for name in a b; do echo "== display $name"; grep -E '^(host: (service|bye)|screen|  )' "$run/$name.log" || true; done
rm -r "$run"
