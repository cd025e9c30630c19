#!/usr/bin/env python3
"""Stands in for the bath's ticket server, which is not available here.

python3 stubs/ticket_server.py [port] serves on localhost (port 18080 by default). Every endpoint
takes a POST form and answers {"status", "message", "data"}. The registered devices, each side's
scrubbers (0 = 남탕, 1 = 여탕) and the oldest accepted app version come from ticket_server.json;
the tickets live in memory, placed by the front desk's `order`."""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "ticket_server.json"), encoding="utf-8") as f:
    CONFIG = json.load(f)
TICKETS = {"0": [], "1": []}  # each side's tickets, in order


def answer(status, message="", data=None):
    return {"status": status, "message": message, "data": data}


def version(text):
    return tuple(int(part) for part in text.split("."))


def find(form, items, key, field):
    return next((item for item in items if str(item[key]) == form.get(field)), None)


def auth(form):
    if form.get("sex") not in TICKETS:
        return answer(False, "남탕/여탕이 선택되지 않았습니다.")
    return answer(True, "인증되었습니다.")


def sesins(form):
    return answer(True, data=CONFIG["sesins"].get(form.get("sex"), []))


def tickets(form):
    return answer(True, data=TICKETS.get(form.get("sex"), []))


def call(form):
    ticket = find(form, TICKETS.get(form.get("sex"), []), "sid", "sid")
    if ticket is None:
        return answer(False, "없는 티켓입니다.")
    ticket["calls"] += 1
    print(f"호출: {ticket['lockerNumber']}-{ticket['waitNo']}", flush=True)
    return answer(True, "호출했습니다.")


def assign(form):
    ticket = find(form, TICKETS.get(form.get("sex"), []), "sid", "sid")
    sesin = find(form, CONFIG["sesins"].get(form.get("sex"), []), "id", "sesinId")
    if ticket is None or sesin is None:
        return answer(False, "없는 티켓이나 세신사입니다.")
    ticket["sesinManName"] = sesin["name"]
    return answer(True, "배정했습니다.")


def check_version(form):
    if version(form.get("version", "0")) < version(CONFIG["minVersion"]):
        return answer(False, f"앱을 {CONFIG['minVersion']} 이상으로 업데이트하세요.")
    return answer(True)


def order(form):
    side = TICKETS[form["sex"]]
    ticket = {"sid": sum(map(len, TICKETS.values())) + 1, "lockerNumber": form["lockerNumber"],
              "waitNo": len(side) + 1, "sesinManName": "대기중", "calls": 0}
    side.append(ticket)
    return answer(True, data=ticket)


ROUTES = {"auth": auth, "sesins": sesins, "tickets": tickets, "call": call, "assign": assign,
          "version": check_version, "order": order}
FOR_DEVICES = {"auth", "sesins", "tickets", "call", "assign"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        endpoint = self.path.strip("/")
        if endpoint not in ROUTES:
            self.send_error(404)
            return
        form = dict(parse_qsl(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()))
        if endpoint in FOR_DEVICES and form.get("deviceId") not in CONFIG["devices"]:
            result = answer(False, "등록되지 않은 기기입니다.")
        else:
            result = ROUTES[endpoint](form)
        body = json.dumps(result, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 18080), Handler).serve_forever()
