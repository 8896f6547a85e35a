# Stand-in for the Horizon back office, not the real server: in memory, on the horizon_url setting's port. The
# Store POSTs JSON to /<call>, with its token in Authorization; a refusal is a 4xx with {error, fields}. Its own
# calls, under /stub/: reset, account, sale (as a till records it), set and state (with the reset codes it issues).
import datetime, hashlib, json, random
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PIN = "2580"
APK = b"the next version of the app"
PLANS = [dict(code="shop", name="Shop", price=150, preset="shop"), dict(code="booth", name="Mobile-money booth", price=90, preset="momo_booth")]
S = {}


class No(Exception):
    pass


def day(back=0):
    return str(datetime.date.today() - datetime.timedelta(days=back))


def takings(date):
    return [s for s in S["sales"] if s["date"] == date and "voided" not in s]


def session(email):
    token = f"t{len(S['tokens'])}{email}"
    S["tokens"][token] = email
    return dict(S["accounts"][email], token=token, password=None)


def stub(call, q):
    if call == "reset":
        S.update(accounts={}, tokens={}, codes={}, sales=[], closed={}, products=[], categoriesMandatory=False, sha=None)
    if call == "account":
        S["accounts"][q["email"]] = {**dict(password="secret1", role="ADMIN", setupDone=True, preset="shop", headOffice=True,
                                            organisation=dict(name="Mwamba Traders", phone="+260 977 000111")), **q}
        return session(q["email"])
    if call == "sale":  # lines: [name, quantity, price]
        total = sum(k * p for _, k, p in q["lines"])
        S["sales"].append(dict(ref=q["ref"], serverRef=None if q.get("queued") else "H-" + q["ref"], queued=q.get("queued", False),
                               total=total, date=day(q.get("daysAgo", 0)), branch="Lusaka Main", payments=[dict(method="cash", amount=total)],
                               lines=[dict(id=i + 1, name=n, qty=k, price=p, returned=0) for i, (n, k, p) in enumerate(q["lines"])]))
    if call == "set":
        S.update(q)
    return S


def answer(call, q, token, host):
    email = q.get("email")
    a = S["accounts"].get(email)
    if call == "plans":
        return dict(plans=PLANS)
    if call == "signin":
        if not a or a["password"] != q.get("password"):
            raise No(401, "That email and password do not match.")
        return session(email)
    if call == "register":
        fields = {f: "This is needed." for f in ("name", "email", "password", "plan") if not q.get(f)}
        if a:
            fields["email"] = "An account already uses this email."
        if fields:
            raise No(422, "Check the marked fields.", fields)
        preset = next(p["preset"] for p in PLANS if p["code"] == q["plan"])
        return stub("account", dict(email=email, setupDone=False, preset=preset, password=q["password"], organisation=dict(name=q["name"])))
    if call == "forgot":
        if a:
            S["codes"][email] = str(random.randint(100000, 999999))
        return {}
    if call == "reset":
        if S["codes"].get(email) != q.get("code"):
            raise No(400, "That code is not right.")
        a["password"] = q["password"]
        del S["codes"][email]
        return {}
    me = S["accounts"].get(S["tokens"].get(token))
    if not me:
        raise No(401, "Please sign in again.")
    sale = next((s for s in S["sales"] if q.get("ref") in (s["ref"], s["serverRef"])), None)
    if call in ("sale", "void", "return") and not sale:
        raise No(404, "No sale has that reference.")
    if call == "me":
        return dict(me, password=None)
    if call == "organisation":
        return me["organisation"]
    if call == "setup":
        me.update(setupDone=True, setup=q)
        me["organisation"]["phone"] = q["agentPhone"]
    if call == "branch":
        return dict(reasons=dict(void=["Keyed in wrong", "Customer changed mind"], forReturn=["Damaged", "Not wanted"]),
                    settings=dict(categoriesMandatory=S["categoriesMandatory"]))
    if call == "sales":
        rows = [s for s in S["sales"] if s["date"] >= day(q["days"] - 1)]
        return dict(sales=sorted(rows, key=lambda s: s["date"], reverse=True), total=sum(s["total"] for s in takings(day())))
    if call == "sale":
        return sale
    if call == "void":
        if me["role"] != "ADMIN":
            raise No(403, "Only an admin can void a sale.")
        sale["voided"] = q["reason"]
    if call == "return":
        if me["role"] != "ADMIN" and q.get("pin") != PIN:
            raise No(403, "That manager PIN is not right.")
        asked = [(sale["lines"][r["line"] - 1], r["quantity"]) for r in q["lines"]]
        if any(n > line["qty"] - line["returned"] for line, n in asked):
            raise No(400, "You can't return more than was sold.")
        for line, n in asked:
            line["returned"] += int(n)
        sale.setdefault("returns", []).append(q)
    if call == "day":
        sold = takings(q["date"])
        return dict(date=q["date"], sales=sum(s["total"] for s in sold), count=len(sold))
    if call == "close":
        S["closed"][q["date"]] = q
    if call == "catalogue":
        return dict(products=S["products"])
    if call == "product":
        if any(p["sku"] == q["sku"] for p in S["products"]):
            raise No(400, f"Another product already uses the SKU {q['sku']}.")
        S["products"].append(q)
    if call == "version":
        return dict(versionName="1.2", versionCode=2, url=f"http://{host}/app.apk", sha256=S["sha"] or hashlib.sha256(APK).hexdigest())
    return {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        code, body = 200, APK
        if self.path != "/app.apk":
            q = json.loads(self.rfile.read(int(self.headers["Content-Length"] or 0)) or "{}")
            try:
                out = stub(self.path[6:], q) if self.path.startswith("/stub/") else answer(self.path[1:], q, self.headers["Authorization"], self.headers["Host"])
            except No as e:
                code, out = e.args[0], dict(error=e.args[1], fields=e.args[2] if len(e.args) > 2 else None)
            body = json.dumps(out).encode()
        self.send_response(code)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST

    def log_message(self, *args):
        pass


stub("reset", {})
ThreadingHTTPServer(("localhost", 8765), Handler).serve_forever()
